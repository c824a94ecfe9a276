/*
 * An error shape with one message; with no setter, it stays null unless written directly.
 */
package com.zendetro.android.cpb.facescpb.type;

public class RNExceptionType {

    private String message = null;

    public String getMessage() {
        return message;
    }
}
