/*
 * Tests PrUtil under Robolectric: preference storage and the IMEI kept there, the text
 * trataException builds for several kinds of exception, permission lookup and request, and
 * invocaMetodo, which calls a method by its name.
 */
package com.zendetro.android.cpb.facescpb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.regex.PatternSyntaxException;

@RunWith(RobolectricTestRunner.class)
public class PrUtilTest {

    private final Context contexto = RuntimeEnvironment.getApplication();

    @Test
    public void preferenciasGuardamValoresEOImei() {
        PrUtil.gravaPreferencia(contexto, "organizacao", "DETRAN");
        assertEquals("DETRAN", PrUtil.lePreferencia(contexto, "organizacao"));
        // A key that was never written reads back as null.
        assertNull(PrUtil.lePreferencia(contexto, "inexistente"));

        PrUtil.setIMEI(contexto, "351234");
        assertEquals("351234", PrUtil.getIMEI(contexto));
        // The IMEI is an ordinary preference stored under the key imei.
        assertEquals("351234", PrUtil.lePreferencia(contexto, "imei"));
    }

    @Test
    public void trataExceptionMontaAMensagemDeCadaTipo() {
        // A RuntimeException's message comes back as it is, while this IllegalStateException comes
        // back in its toString form with the class name in front.
        assertEquals("Falhou", PrUtil.trataException(new RuntimeException("Falhou")));
        assertEquals("java.lang.IllegalStateException: <RuntimeException> x",
                PrUtil.trataException(new IllegalStateException("<RuntimeException> x")));
        // A NullPointerException yields text starting with "NullPointException [", and an
        // exception without a message yields text starting with "[".
        assertTrue(PrUtil.trataException(new NullPointerException("x")).startsWith("NullPointException ["));
        assertTrue(PrUtil.trataException(new RuntimeException()).startsWith("["));

        String longa = PrUtil.trataException(new RuntimeException("a".repeat(600)));
        // Long messages are cut and marked: a 600-character message becomes its first 500
        // characters plus three dots, 503 characters in all.
        assertEquals("a".repeat(500) + "...", longa);
    }

    @Test
    public void permissoesPedemSoAsQueFaltam() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // With only INTERNET granted, the lookup returns exactly these two permissions, in this
        // order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE},
                PrUtil.obterPermissoesApp(app));

        Activity atividade = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity sombra = shadowOf(atividade);
        PrUtil.obterPermissao(atividade, new String[]{Manifest.permission.INTERNET}, 7);
        // When every permission asked for is already granted, no request is made at all.
        assertNull(sombra.getLastRequestedPermission());

        PrUtil.obterPermissao(atividade, new String[]{Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE}, 7);
        // Only the permission not yet granted is requested, and the given request code 7 is passed
        // through.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                sombra.getLastRequestedPermission().requestedPermissions);
        assertEquals(7, sombra.getLastRequestedPermission().requestCode);
    }

    @Test
    public void invocaMetodoChamaPeloNome() {
        StringBuilder texto = new StringBuilder("a");
        // append returns the builder itself, so the same object comes back.
        assertSame(texto, PrUtil.invocaMetodo(texto, "append", "b"));
        // A null argument calls length with no arguments, and its int result comes back boxed as
        // 2.
        assertEquals(2, PrUtil.invocaMetodo(texto, "length", null));
    }

    @Test
    public void invocaMetodoDevolveAExcecaoDoAlvo() {
        try {
            // An unchecked exception thrown by the target method comes back as it is.
            PrUtil.invocaMetodo("abc", "split", "[");
            fail();
        } catch (PatternSyntaxException e) {
            // a RuntimeException do alvo chega sem embrulho
        }
        try {
            // Class.forName is called on a Class object; its checked ClassNotFoundException
            // arrives wrapped in a RuntimeException, with the original as the cause.
            PrUtil.invocaMetodo(Object.class, "forName", "nao.Existe");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }
}
