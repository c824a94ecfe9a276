/*
 * Checks that the app's FileProvider authority turns the cache file MainActivity uses into a
 * content URI. It also checks that bytes written through the ContentResolver land in that file and
 * read back unchanged, which both the camera and onActivityResult depend on.
 */
package com.zendetro.android.cpb.facescpb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zendetro.android.cpb.facescpb.Ouvinte;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {

    @Test
    public void uriDoProvedorGravaELeOArquivo() throws Exception {
        // Clears the folders FileProvider cached from an earlier test, so the URI is built against
        // this test's cache folder.
        Ouvinte.esqueceCaminhosDoFileProvider();
        Context contexto = RuntimeEnvironment.getApplication();
        File arquivo = new File(contexto.getCacheDir(), "fotos/foto.jpg");
        arquivo.getParentFile().mkdirs();
        Uri uri = FileProvider.getUriForFile(contexto, "com.zendetro.android.cpb.facescpb.fileprovider", arquivo);
        assertEquals("content", uri.getScheme());

        ContentResolver resolver = contexto.getContentResolver();
        try (OutputStream saida = resolver.openOutputStream(uri)) {
            saida.write(new byte[]{1, 2, 3});
        }
        try (InputStream entrada = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, entrada.readAllBytes());
        }
        // Reading the file directly, as onActivityResult does, shows the provider wrote to the
        // real file.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(arquivo.toPath()));
    }
}
