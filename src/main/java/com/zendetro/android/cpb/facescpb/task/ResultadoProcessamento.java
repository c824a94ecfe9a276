/*
 * A mutable holder passed to ProcessamentoListener.finaliza, with every field starting as null.
 * MainActivity treats a non-null exception as failure before it reads the other fields, and takes
 * resultadoLogon after logon. The tests cast resultado to the output type of the call that was
 * made.
 */
package com.zendetro.android.cpb.facescpb.task;

import com.zendetro.android.cpb.facescpb.type.SessaoType;

/**
 * Resultado de um processamento: o objeto retornado, a sessão do logon ou a exceção ocorrida.
 */
public class ResultadoProcessamento {

    private Object resultado = null;
    private SessaoType resultadoLogon = null;
    private Exception exception = null;

    public Object getResultado() {
        return resultado;
    }

    public void setResultado(final Object resultado) {
        this.resultado = resultado;
    }

    public SessaoType getResultadoLogon() {
        return resultadoLogon;
    }

    public void setResultadoLogon(final SessaoType resultadoLogon) {
        this.resultadoLogon = resultadoLogon;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(final Exception exception) {
        this.exception = exception;
    }
}
