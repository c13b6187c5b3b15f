/*
 * Ant task that gathers nested item elements, each a list of properties, and on execution hands
 * them, with the key attribute, to ANT.registry.
 */
package com.altevel.ant.lists;

import com.altevel.ant.ANT;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class Define extends Task {

    private String key;
    private List<DefineItem> items = new ArrayList<>();

    @Override
    public void execute() throws BuildException {
        ANT.registry(key, items);
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Ant calls this once for each nested item element, so the list keeps the order of the build
     * file.
     */
    public DefineItem createItem() {
        DefineItem item = new DefineItem();
        items.add(item);
        return item;
    }

}
