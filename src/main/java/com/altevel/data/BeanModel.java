/*
 * Contract for a serializable string-keyed map that also manages a list of child models of the
 * same kind, so instances can form a tree.
 */
package com.altevel.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface BeanModel extends Map<String, Object>, Serializable {

    public <X> X set(String key, X value);

    public boolean isLeaf();

    public boolean hasChilds();

    public <T extends BeanModel> void addChild(T child);

    public <T extends BeanModel> List<T> getChilds();

    public void removeChilds();

    public BeanModel add(String key, Object value);

    public Object valueOf(String name);
}
