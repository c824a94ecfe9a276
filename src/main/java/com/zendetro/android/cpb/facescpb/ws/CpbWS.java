/*
 * Runs each web-service action off the UI thread and reports its progress and outcome to a
 * listener. Every public entry point stores the listener in a shared field and starts a fresh
 * AsyncTask tagged with an action code. onPreExecute resets the result and announces the action,
 * doInBackground does the work, and onPostExecute hands the result over. Four actions post the
 * session and request to an endpoint named after the action and cast the reply to a fixed type,
 * while inicializa only waits and reports progress. Background errors travel inside the result
 * object instead of escaping the worker thread.
 */
package com.zendetro.android.cpb.facescpb.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.zendetro.android.cpb.facescpb.task.ProcessamentoListener;
import com.zendetro.android.cpb.facescpb.task.Progresso;
import com.zendetro.android.cpb.facescpb.task.ResultadoProcessamento;
import com.zendetro.android.cpb.facescpb.type.AtualizaSaidaType;
import com.zendetro.android.cpb.facescpb.type.BaseType;
import com.zendetro.android.cpb.facescpb.type.IncluiSaidaType;
import com.zendetro.android.cpb.facescpb.type.SessaoType;
import com.zendetro.android.cpb.facescpb.util.ListaErros;
import com.zendetro.android.cpb.facescpb.util.PrUtil;

public class CpbWS {

    /**
     * Each action code picks both the start message in onPreExecute and the work in
     * doInBackground.
     */
    private static final int ACAO_INICIALIZA = 1;
    private static final int ACAO_INCLUI_BIOMETRIA = 2;
    private static final int ACAO_COMPARA_FOTO= 3;
    private static final int ACAO_VALIDA_DATA_HORA= 4;
    private static final int ACAO_CANCELA = 5;

    private Context mContext = null;
    /**
     * Tasks read this field only when they call back, so a later call on the same instance
     * replaces the listener for tasks still running.
     */
    private ProcessamentoListener listener = null;
    /**
     * Shared by all tasks of this instance and emptied whenever one starts.
     */
    private ListaErros mListaErros = new ListaErros();

    public CpbWS(final Context appContext) {
        this.mContext = appContext;
    }

    public Context getContext() {
        return mContext;
    }

    public ListaErros getListaErros() {
        return mListaErros;
    }

    public void inicializa(ProcessamentoListener listener) {
        this.listener = listener;
        // Uses the one-argument constructor, which leaves session and request null; the startup
        // action never sends a request.
        new AsyncTaskImpl(ACAO_INICIALIZA).execute();
    }

    public void incluiBiometria(ProcessamentoListener listener, SessaoType sessao, BaseType type) {
        this.listener = listener;
        new AsyncTaskImpl(ACAO_INCLUI_BIOMETRIA, sessao, type).execute();
    }

    public void comparaFoto(ProcessamentoListener listener, SessaoType sessao, BaseType type) {
        this.listener = listener;
        new AsyncTaskImpl(ACAO_COMPARA_FOTO, sessao, type).execute();
    }

    public void cancela(ProcessamentoListener listener, SessaoType sessao, BaseType type) {
        this.listener = listener;
        new AsyncTaskImpl(ACAO_CANCELA, sessao, type).execute();
    }

    public void validaDataHora(ProcessamentoListener listener, final SessaoType sessao, final BaseType type) {
        this.listener = listener;
        new AsyncTaskImpl(ACAO_VALIDA_DATA_HORA, sessao, type).execute();
    }

    /**
     * Holds the state of one call: the action, its inputs and the result being built. A new
     * instance is made for each call, because an AsyncTask runs only once.
     */
    private class AsyncTaskImpl extends AsyncTask<Void, Progresso, Void> {

        private ResultadoProcessamento resultado = null;
        private int acao = 0;
        private BaseType type = null;
        private SessaoType sessaoType = null;

        public AsyncTaskImpl(int acao) {
            this.acao = acao;
        }

        public AsyncTaskImpl(int acao, SessaoType sessao, BaseType type) {
            this.acao = acao;
            this.type = type;
            this.sessaoType = sessao;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background step, so the result exists and the error
            // list is empty before any work begins.
            resultado = new ResultadoProcessamento();
            mListaErros.clear();
            if (listener != null) {
                switch (acao) {
                    case ACAO_INICIALIZA:
                        listener.inicia("Inicializando...");
                        break;
                    case ACAO_CANCELA:
                        listener.inicia("Cancelando...");
                        break;
                    case ACAO_INCLUI_BIOMETRIA:
                        listener.inicia("Consultando...");
                        break;
                    case ACAO_COMPARA_FOTO:
                        listener.inicia("Validando...");
                        break;
                    case ACAO_VALIDA_DATA_HORA:
                        listener.inicia("Validando equipamento...");
                        break;
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An unknown code does nothing and leaves an empty result.
                switch (acao) {
                    case ACAO_INICIALIZA:
                        inicializa();
                        break;
                    case ACAO_INCLUI_BIOMETRIA:
                        incluiBiometria();
                        break;
                    case ACAO_COMPARA_FOTO:
                        comparaFoto();
                        break;
                    case ACAO_VALIDA_DATA_HORA:
                        validaDataHora();
                        break;
                    case ACAO_CANCELA:
                        cancela();
                        break;
                }
            } catch (Exception e) {
                // Only the message survives; the original type and stack trace are dropped. A
                // server failure and a missing network both arrive as a plain RuntimeException
                // carrying their text.
                resultado.setException(new RuntimeException(e.getMessage()));
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Progresso... values) {
            super.onProgressUpdate(values);
            if (listener != null) {
                // Only the first value given to publishProgress is forwarded.
                listener.atualizaProgresso(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With a listener, failures are reported through the result instead of thrown; without
            // one, a stored failure is rethrown on the UI thread.
            if (listener != null) {
                listener.finaliza(resultado);
            } else if (resultado.getException() != null) {
                throw new RuntimeException(resultado.getException());
            }
        }

        private void inicializa() throws Exception {
            // Pauses 1.5 s, shows the next step, then pauses 0.2 s more, about 1.7 s in all, with
            // no network call.
            SystemClock.sleep(1500);
            publishProgress(new Progresso("Abrindo Menu..."));
            SystemClock.sleep(200);
        }

        private void incluiBiometria() throws Exception {
            IncluiSaidaType saidaType = (IncluiSaidaType) enviaJSON(this.sessaoType, this.type, "inclui", true,
                    IncluiSaidaType.class);
            resultado.setResultado(saidaType);
        }

        private void comparaFoto() throws Exception {
            AtualizaSaidaType saidaType = (AtualizaSaidaType) enviaJSON(this.sessaoType, this.type, "compara", true,
                    AtualizaSaidaType.class);
            resultado.setResultado(saidaType);
        }

        private void cancela() throws Exception {
            AtualizaSaidaType saidaType = (AtualizaSaidaType) enviaJSON(this.sessaoType, this.type, "cancela", true,
                    AtualizaSaidaType.class);
            resultado.setResultado(saidaType);
        }

        private void validaDataHora() throws Exception {
            BaseType saidaType = (BaseType) enviaJSON(this.sessaoType, this.type, "validaDataHora", true,
                    BaseType.class);
            resultado.setResultado(saidaType);
        }

        /**
         * Stamps the device id on the request before sending; the server environment is chosen
         * from the client prefix: DES, HML, or production for DETRAN, ZENDETRO and CHC prefixes.
         */
        private Object enviaJSON(final SessaoType sessao, final BaseType baseType, final String metodo,
                                 final boolean requerSessao, final Class classeRetorno) throws Exception {
            String urlServidor = null;
            // The id is written into the caller's request object before anything can fail, so even
            // a call rejected for lack of network leaves it changed. Session and request must be
            // non-null.
            baseType.setImei(PrUtil.getIMEI(mContext));
            // The network check comes before the prefix test, so with no connection an unknown
            // prefix still reports the network message.
            if (PrUtil.isNetworkAvailable(getContext())) {
                // Prefixes are case sensitive and tested in order; for example, "HMLX" selects the
                // HML address. The two exact names must match whole.
                if (sessao.getSiglaCliente().startsWith("DES")) {
                    urlServidor = "https://dev.api.example/cpb/rest/internet/facial/" + metodo;
                } else if (sessao.getSiglaCliente().startsWith("HML")) {
                    urlServidor = "https://staging.api.example/cpb/rest/internet/facial/" + metodo;
                } else if (sessao.getSiglaCliente().equals("DETRAN") || sessao.getSiglaCliente().equals("ZENDETRO") || sessao.getSiglaCliente().startsWith("CHC")) {
                    urlServidor = "https://prod.api.example/cpb/rest/internet/facial/" + metodo;
                } else {
                    // Any other prefix is rejected before a client is built.
                    throw new RuntimeException("Ambiente não previsto.");
                }
                // A new client is made per request. It is given the expected class, and its answer
                // is cast to that class; a reply of another type throws ClassCastException, which
                // doInBackground stores in the result.
                PRJsonClient prJsonClient = new PRJsonClient(getContext(), urlServidor);
                return classeRetorno.cast(prJsonClient.executa(sessao, baseType, classeRetorno));
            } else {
                throw new RuntimeException("Não foi encontrada conexão com a internet!");
            }
        }

    }
}
