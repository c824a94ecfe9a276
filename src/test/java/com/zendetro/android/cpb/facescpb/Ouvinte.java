package com.zendetro.android.cpb.facescpb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.zendetro.android.cpb.facescpb.task.ProcessamentoListener;
import com.zendetro.android.cpb.facescpb.task.Progresso;
import com.zendetro.android.cpb.facescpb.task.ResultadoProcessamento;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * ProcessamentoListener dos testes: guarda as mensagens e o resultado de uma chamada. Também sobe o
 * servidor substituto (stubs/ServidorStub) numa JVM própria, uma vez, e o encerra no fim dos testes.
 */
public class Ouvinte implements ProcessamentoListener {

    public final List<String> mensagens = new ArrayList<>();
    public ResultadoProcessamento resultado = null;

    @Override
    public void inicia(String mensagem) {
        mensagens.add(mensagem);
    }

    @Override
    public void atualizaProgresso(Progresso progresso) {
        mensagens.add(progresso.getMensagem());
    }

    @Override
    public void finaliza(ResultadoProcessamento resultado) {
        this.resultado = resultado;
    }

    /** Roda o looper principal até a tarefa terminar e devolve o resultado. */
    public ResultadoProcessamento espera() {
        // finaliza fills resultado when the call ends.
        esperaAte(() -> resultado != null);
        return resultado;
    }

    public static void esperaAte(BooleanSupplier condicao) {
        // If the condition does not hold within 20 seconds, the test fails with "tempo esgotado".
        long limite = System.currentTimeMillis() + 20000;
        while (!condicao.getAsBoolean()) {
            assertTrue("tempo esgotado", System.currentTimeMillis() < limite);
            // Callbacks posted to the main looper only run when it is idled here, and without this
            // finaliza never arrives.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** O FileProvider guarda as pastas do primeiro uso, mas cada teste do Robolectric tem outra pasta de dados. */
    public static void esqueceCaminhosDoFileProvider() throws Exception {
        // sCache is a private androidx field. If it is renamed, this throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static synchronized void iniciaServidor() throws Exception {
        // The property marks that this JVM already started the server, so later test classes skip
        // it.
        if (System.getProperty("servidorStub") != null) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child uses the same class path to find ServidorStub and its libraries. Its stderr is
        // inherited so its errors show up.
        Process processo = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ServidorStub")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // This blocks until the child prints its first line. null, meaning the child exited, or
        // any other text counts as failure.
        String linha = new BufferedReader(new InputStreamReader(processo.getInputStream())).readLine();
        if (!"pronto".equals(linha)) {
            processo.destroy();
            throw new IllegalStateException("O servidor substituto não iniciou.");
        }
        // The shutdown hook stops the child when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(processo::destroy));
        System.setProperty("servidorStub", "ativo");
    }
}
