/*
 * Package-private interface declaring one method that returns a class name as a String.
 */
package com.altevel.utils.serialize.java2;

interface Unknown {

    public String getObjectClassName();
}
