/*
 * Marker type: SerialData flattens and rebuilds only instances of it.
 */
package com.altevel.utils.serial;

public interface Serial {

}
