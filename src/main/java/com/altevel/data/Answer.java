/*
 * Serializable result wrapper carrying either a BeanModel value or an error flag with a message;
 * fields a constructor does not set stay null or false.
 */
package com.altevel.data;

import java.io.Serializable;

public class Answer<T extends BeanModel> implements Serializable {

    private T value;
    private boolean error;
    private String message;

    public Answer(T value, boolean error, String message) {
        this.value = value;
        this.error = error;
        this.message = message;
    }

    @Deprecated
    public Answer() {

    }

    public Answer(T value) {
        this.value = value;
    }

    public Answer(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    /**
     * A message alone leaves error false, so this form reports a note, not a failure.
     */
    public Answer(String message) {
        this.message = message;
    }

    public T getValue() {
        return value;
    }

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
