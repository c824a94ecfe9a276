package com.zendetro.android.cpb.facescpb.task;

/**
 * Recebe o andamento de um processamento assíncrono: o início, as mensagens de progresso e o
 * resultado final.
 */
public interface ProcessamentoListener {

    void inicia(String mensagem);

    void atualizaProgresso(Progresso progresso);

    /**
     * If the result carries an exception, the call failed.
     */
    void finaliza(ResultadoProcessamento resultado);
}
