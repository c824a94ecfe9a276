/*
 * An error shape with a message and a user-error flag; it has no setters, so the fields keep null
 * and false unless written directly.
 */
package com.zendetro.android.cpb.facescpb.type;

public class ExceptionType {

    private String msg = null;
    private boolean errUser = false;

    public String getMsg() {
        return msg;
    }

    public boolean getErrUser() {
        return errUser;
    }
}
