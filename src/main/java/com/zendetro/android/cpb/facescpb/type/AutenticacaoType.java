/*
 * Holds the logon and logoff credentials built from the organization, registration and password
 * fields; matricula and senha can be set but not read back here.
 */
package com.zendetro.android.cpb.facescpb.type;

public class AutenticacaoType extends BaseType {

    private String siglaCliente = null;
    private String matricula = null;
    private String senha = null;

    public String getSiglaCliente() {
        return siglaCliente;
    }

    public void setSiglaCliente(final String siglaCliente) {
        this.siglaCliente = siglaCliente;
    }

    public void setMatricula(final String matricula) {
        this.matricula = matricula;
    }

    public void setSenha(final String senha) {
        this.senha = senha;
    }
}
