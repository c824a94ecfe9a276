/*
 * Tests CpbWS against the local server started once per class. Each test opens a session through
 * LogonWSTest.logon with its own registration number, runs CpbWS calls with a new Ouvinte, blocks
 * in espera until finaliza, and checks the result or the exception message. The server keeps
 * photos per organization and registration, so the order inclui, compara, cancela within a test
 * matters. The last test calls PRJsonClient directly to check how failed HTTP responses are
 * reported.
 */
package com.zendetro.android.cpb.facescpb.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import com.zendetro.android.cpb.facescpb.Ouvinte;
import com.zendetro.android.cpb.facescpb.task.ResultadoProcessamento;
import com.zendetro.android.cpb.facescpb.type.AtualizaSaidaType;
import com.zendetro.android.cpb.facescpb.type.BaseType;
import com.zendetro.android.cpb.facescpb.type.FotoType;
import com.zendetro.android.cpb.facescpb.type.IncluiSaidaType;
import com.zendetro.android.cpb.facescpb.type.SessaoType;
import com.zendetro.android.cpb.facescpb.util.PrUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class CpbWSTest {

    private final Context contexto = RuntimeEnvironment.getApplication();
    /**
     * It shares the application context, so an IMEI stored with PrUtil.setIMEI on contexto is seen
     * by these calls.
     */
    private final CpbWS cpbWS = new CpbWS(contexto);

    @BeforeClass
    public static void servidor() throws Exception {
        Ouvinte.iniciaServidor();
    }

    private SessaoType sessao(String matricula) {
        return LogonWSTest.logon(contexto, "CHCPB", matricula, "segredo").getResultadoLogon();
    }

    /**
     * The content is given as ready-made Base64 text, and the server compares these strings as
     * they are.
     */
    private static FotoType foto(String conteudo) {
        FotoType foto = new FotoType();
        foto.setFoto(conteudo);
        return foto;
    }

    private ResultadoProcessamento inclui(SessaoType sessao, String conteudo) {
        Ouvinte ouvinte = new Ouvinte();
        cpbWS.incluiBiometria(ouvinte, sessao, foto(conteudo));
        return ouvinte.espera();
    }

    private ResultadoProcessamento compara(SessaoType sessao, String conteudo) {
        Ouvinte ouvinte = new Ouvinte();
        cpbWS.comparaFoto(ouvinte, sessao, foto(conteudo));
        return ouvinte.espera();
    }

    @Test
    public void incluiBiometria() {
        PrUtil.setIMEI(contexto, "351234");
        ResultadoProcessamento resultado = inclui(sessao("201"), "Zm90bw==");
        assertNull(resultado.getException());
        // The IMEI stored just before the call comes back in the output, since the request carries
        // it and the server echoes it.
        assertEquals("351234", ((IncluiSaidaType) resultado.getResultado()).getImei());
    }

    @Test
    public void comparaFoto() {
        SessaoType sessao = sessao("202");
        // A photo must be included before any comparison, or the server answers that no biometric
        // record exists.
        inclui(sessao, "Zm90bw==");
        ResultadoProcessamento resultado = compara(sessao, "Zm90bw==");
        assertNull(resultado.getException());
        assertTrue(resultado.getResultado() instanceof AtualizaSaidaType);

        assertEquals("Foto não confere com a biometria cadastrada.",
                compara(sessao, "b3V0cmE=").getException().getMessage());
    }

    @Test
    public void cancela() {
        SessaoType sessao = sessao("203");
        inclui(sessao, "Zm90bw==");
        Ouvinte ouvinte = new Ouvinte();
        cpbWS.cancela(ouvinte, sessao, new BaseType());
        ResultadoProcessamento resultado = ouvinte.espera();
        assertNull(resultado.getException());
        assertTrue(resultado.getResultado() instanceof AtualizaSaidaType);

        // After cancela, the stored photo is gone, so the next comparison reports that no
        // biometric record exists.
        assertEquals("Biometria não cadastrada.", compara(sessao, "Zm90bw==").getException().getMessage());
    }

    @Test
    public void validaDataHora() {
        PrUtil.setIMEI(contexto, "359876");
        Ouvinte ouvinte = new Ouvinte();
        cpbWS.validaDataHora(ouvinte, sessao("204"), new BaseType());
        ResultadoProcessamento resultado = ouvinte.espera();
        assertNull(resultado.getException());
        assertEquals("359876", ((BaseType) resultado.getResultado()).getImei());
        // The IMEI set here is echoed back, and the call also emits the progress message Validando
        // equipamento....
        assertTrue(ouvinte.mensagens.contains("Validando equipamento..."));
    }

    @Test
    public void servicoAusenteOuForaDoArMostraIndisponivel() throws Exception {
        SessaoType sessao = sessao("205");
        // Port 0 picks a free port on the loopback address; the handler answers 503 with no body,
        // since -1 means no content.
        HttpServer foraDoAr = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        foraDoAr.createContext("/", troca -> {
            troca.sendResponseHeaders(503, -1);
            troca.close();
        });
        foraDoAr.start();
        try {
            // The first URI targets a path the regular server does not serve, and the second
            // targets the 503 server on its port.
            for (String uri : new String[] {"https://dev.api.example/cpb/rest/internet/outro",
                    "http://dev.api.example:" + foraDoAr.getAddress().getPort() + "/cpb/rest/internet/facial/inclui"}) {
                try {
                    // executa runs synchronously and throws on failure, and both cases must
                    // produce the same unavailability message.
                    new PRJsonClient(contexto, uri).executa(sessao, new BaseType(), BaseType.class);
                    fail();
                } catch (RuntimeException e) {
                    assertEquals("Serviço indisponível no momento. Tente mais tarde.", e.getMessage());
                }
            }
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            foraDoAr.stop(0);
        }
    }
}
