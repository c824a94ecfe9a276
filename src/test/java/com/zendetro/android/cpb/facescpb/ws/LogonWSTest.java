/*
 * Tests LogonWS against the local server started once per class: logon over the normal path and on
 * a simulated API 28 device, a refused logon, logoff invalidating the session, and checks of
 * environment and network. The static helpers autenticacao and logon build credentials and block
 * until finaliza, and CpbWSTest reuses them to open its own sessions.
 */
package com.zendetro.android.cpb.facescpb.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.zendetro.android.cpb.facescpb.Ouvinte;
import com.zendetro.android.cpb.facescpb.task.ResultadoProcessamento;
import com.zendetro.android.cpb.facescpb.type.AutenticacaoType;
import com.zendetro.android.cpb.facescpb.type.BaseType;
import com.zendetro.android.cpb.facescpb.type.SessaoType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LogonWSTest {

    private final Context contexto = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servidor() throws Exception {
        Ouvinte.iniciaServidor();
    }

    static AutenticacaoType autenticacao(String organizacao, String matricula, String senha) {
        AutenticacaoType autenticacao = new AutenticacaoType();
        autenticacao.setSiglaCliente(organizacao);
        autenticacao.setMatricula(matricula);
        autenticacao.setSenha(senha);
        return autenticacao;
    }

    /**
     * Runs one logon with a new Ouvinte and waits in espera until finaliza delivers the result.
     */
    static ResultadoProcessamento logon(Context contexto, String organizacao, String matricula, String senha) {
        Ouvinte ouvinte = new Ouvinte();
        new LogonWS(contexto).logon(ouvinte, autenticacao(organizacao, matricula, senha));
        return ouvinte.espera();
    }

    @Test
    public void logonPorHttpAbreSessao() {
        ResultadoProcessamento resultado = logon(contexto, "DESPB", "123", "segredo");
        assertNull(resultado.getException());
        SessaoType sessao = resultado.getResultadoLogon();
        assertEquals("DESPB", sessao.getSiglaCliente());
        // codOper comes back as the registration parsed to a number, so "123" gives 123L.
        assertEquals(Long.valueOf(123), sessao.getCodOper());
        assertNotNull(sessao.getTicket());
    }

    @Test
    public void logonAbaixoDaApi29EmAparelhoSemIdentificacao() {
        int api = Build.VERSION.SDK_INT;
        // SDK_INT is rewritten so the logon runs as on an API 28 device, and the finally block
        // restores the real level for later code in the same environment.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            ResultadoProcessamento resultado = logon(contexto, "DESPB", "124", "segredo");
            assertNull(resultado.getException());
            assertNotNull(resultado.getResultadoLogon());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
        }
    }

    @Test
    public void logonRecusadoMostraAMensagemDoServico() {
        // "12a" is not all digits, so the server refuses it; its msg text becomes the exception
        // message and no session is returned.
        ResultadoProcessamento resultado = logon(contexto, "DETRAN", "12a", "segredo");
        assertNull(resultado.getResultadoLogon());
        assertEquals("Matrícula ou senha inválida.", resultado.getException().getMessage());
    }

    @Test
    public void logoffPorHttpsEncerraASessao() {
        SessaoType sessao = logon(contexto, "CHCPB", "456", "segredo").getResultadoLogon();
        Ouvinte ouvinte = new Ouvinte();
        new LogonWS(contexto).logoff(ouvinte, autenticacao("CHCPB", "456", "segredo"));
        assertNull(ouvinte.espera().getException());
        // The logoff call reports its own progress message before ending.
        assertTrue(ouvinte.mensagens.contains("Efetuando logoff..."));

        ouvinte = new Ouvinte();
        new CpbWS(contexto).validaDataHora(ouvinte, sessao, new BaseType());
        // After logoff, the server drops every session for that registration, so the earlier
        // ticket fails the next CpbWS call.
        assertEquals("Sessão inválida.", ouvinte.espera().getException().getMessage());
    }

    @Test
    public void ambienteERedeSaoConferidosAntesDoEnvio() {
        // An organization outside the expected set fails with the environment message instead of
        // opening a session.
        assertEquals("Ambiente não previsto.", logon(contexto, "XPTO", "123", "segredo").getException().getMessage());

        // With no active network, logon fails with the no-connection message.
        shadowOf((ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Não foi encontrada conexão com a internet!",
                logon(contexto, "DESPB", "123", "segredo").getException().getMessage());
    }
}
