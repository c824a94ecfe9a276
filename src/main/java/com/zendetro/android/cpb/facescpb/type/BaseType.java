/*
 * The parent of the request and response types, carrying only the device IMEI, which is null until
 * set.
 */
package com.zendetro.android.cpb.facescpb.type;

public class BaseType {

    private String imei = null;

    public String getImei() {
        return imei;
    }

    public void setImei(final String imei) {
        this.imei = imei;
    }
}
