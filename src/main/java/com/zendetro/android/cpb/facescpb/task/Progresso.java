/*
 * Holds one progress message, fixed in the constructor and passed to atualizaProgresso.
 */
package com.zendetro.android.cpb.facescpb.task;

public class Progresso {

    private String mensagem = null;

    public Progresso(final String mensagem) {
        this.mensagem = mensagem;
    }

    public String getMensagem() {
        return mensagem;
    }
}
