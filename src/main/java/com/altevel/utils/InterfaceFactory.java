/*
 * Binds instances to types and looks them up by type.
 */
package com.altevel.utils;

public interface InterfaceFactory {
    public <X, T extends X> void setInstance(Class<X> klaz, T instance);
    public <X> X getInstance(Class<X> klaz, Object ... pars) throws Exception;
}
