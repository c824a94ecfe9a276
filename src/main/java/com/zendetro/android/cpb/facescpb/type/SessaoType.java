/*
 * The session returned by logon, with client code, numeric operator code and ticket; it is
 * read-only here, and MainActivity passes it unchanged to each CpbWS call.
 */
package com.zendetro.android.cpb.facescpb.type;

public class SessaoType {

    private String siglaCliente = null;
    private Long codOper = null;
    private String ticket = null;

    public String getSiglaCliente() {
        return siglaCliente;
    }

    public Long getCodOper() {
        return codOper;
    }

    public String getTicket() {
        return ticket;
    }
}
