/*
 * Checked exception carrying only a message, thrown when a collector with the same name is already
 * present.
 */
package com.galrotix.aus.meta.plugin.model;

public class ItemAlreadyExistException extends Exception {
    private static final long serialVersionUID = 1L;
    public ItemAlreadyExistException(String string) {
        super(string);
    }

}
