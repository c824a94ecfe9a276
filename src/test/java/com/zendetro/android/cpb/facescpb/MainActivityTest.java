/*
 * Exercises MainActivity end to end under Robolectric against the local server that
 * Ouvinte.iniciaServidor starts once per class. The helpers wait with Ouvinte.esperaAte, which
 * idles the main looper until a condition holds and fails after 20 seconds. entra waits for the
 * logon group, fills the form and waits for the menu. fotografa plays the camera's part, and clica
 * and resultado read the final message. Each test logs in with its own registration number, which
 * keeps the server's per-registration photos and sessions apart.
 */
package com.zendetro.android.cpb.facescpb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh activity whose
     * onCreate has already requested permissions and started inicializa.
     */
    private final MainActivity atividade = Robolectric.buildActivity(MainActivity.class).setup().get();

    @BeforeClass
    public static void servidor() throws Exception {
        Ouvinte.iniciaServidor();
    }

    private boolean visivel(int id) {
        return atividade.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String mensagem() {
        return ((TextView) atividade.findViewById(R.id.mensagem)).getText().toString();
    }

    /** espera a chamada em andamento ("...") terminar e devolve o que ela mostrou */
    private String resultado() {
        // The wait ends at the first text without trailing dots, which is the outcome written by
        // finaliza; a final message that itself ended in dots would hit the 20-second limit.
        Ouvinte.esperaAte(() -> !mensagem().endsWith("..."));
        return mensagem();
    }

    private String clica(int botao) {
        atividade.findViewById(botao).performClick();
        return resultado();
    }

    private void entra(String matricula) {
        // The first inicializa must have shown the logon group before the form is filled.
        Ouvinte.esperaAte(() -> visivel(R.id.logon));
        ((EditText) atividade.findViewById(R.id.organizacao)).setText("DESPB");
        ((EditText) atividade.findViewById(R.id.matricula)).setText(matricula);
        ((EditText) atividade.findViewById(R.id.senha)).setText("segredo");
        ((EditText) atividade.findViewById(R.id.imei)).setText("351234");
        atividade.findViewById(R.id.entrar).performClick();
        // The menu appears only after logon succeeds and the chained cpbWS.inicializa ends.
        Ouvinte.esperaAte(() -> visivel(R.id.menu));
    }

    /** clica no botão, a câmera grava a foto na URI pedida e devolve RESULT_OK */
    private String fotografa(int botao, String conteudo) throws Exception {
        atividade.findViewById(botao).performClick();
        // Robolectric starts no camera, so the test captures the intent, writes the bytes through
        // its EXTRA_OUTPUT URI as a camera app would, and then returns RESULT_OK to trigger
        // onActivityResult.
        Intent camera = shadowOf(atividade).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream saida = atividade.getContentResolver().openOutputStream(uri)) {
            saida.write(conteudo.getBytes("UTF-8"));
        }
        shadowOf(atividade).receiveResult(camera, Activity.RESULT_OK, null);
        return resultado();
    }

    @Test
    public void inicioPedePermissoesEMostraOLogon() {
        assertTrue(Arrays.asList(shadowOf(atividade).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
        Ouvinte.esperaAte(() -> visivel(R.id.logon));
        // The end of inicializa only toggles visibility and leaves the last progress text in
        // place, so the text still ends with dots.
        assertEquals("Abrindo Menu...", mensagem());
        assertFalse(visivel(R.id.menu));
    }

    @Test
    public void logonMostraOMenu() {
        entra("301");
        assertFalse(visivel(R.id.logon));
    }

    @Test
    public void fotoIncluidaComparadaECancelada() throws Exception {
        // FileProvider keeps the folders from its first use, so the cache is cleared before this
        // test's cache file is turned into a URI.
        Ouvinte.esqueceCaminhosDoFileProvider();
        entra("302");
        assertEquals("Biometria incluída.", fotografa(R.id.incluir, "foto do operador"));
        assertEquals("Foto confere.", fotografa(R.id.comparar, "foto do operador"));
        // Different content makes the service report an error, and finaliza shows that message
        // through trataException unchanged.
        assertEquals("Foto não confere com a biometria cadastrada.", fotografa(R.id.comparar, "outra foto"));
        // Cancelling comes last because it removes the stored photo that the comparisons need.
        assertEquals("Biometria cancelada.", clica(R.id.cancelar));
    }

    @Test
    public void validaDataEHora() {
        entra("303");
        assertEquals("Data e hora validadas.", clica(R.id.validar));
    }

    @Test
    public void sairVoltaAoLogon() {
        entra("304");
        // Logoff ends in finaliza with acao set to R.id.sair, which falls into the visibility
        // branch and shows the logon group again.
        atividade.findViewById(R.id.sair).performClick();
        Ouvinte.esperaAte(() -> visivel(R.id.logon));
        assertFalse(visivel(R.id.menu));
    }
}
