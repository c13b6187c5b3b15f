/*
 * Package-private class that declares no fields or methods.
 */
package com.altevel.utils.serialize.java2;

class SerialWriter {


}
