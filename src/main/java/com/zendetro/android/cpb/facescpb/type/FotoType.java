package com.zendetro.android.cpb.facescpb.type;

/**
 * Pedido de incluiBiometria e comparaFoto: a foto do operador, os bytes do JPEG em Base64.
 */
public class FotoType extends BaseType {

    /**
     * This holds Base64 text, not raw JPEG bytes.
     */
    private String foto = null;

    public void setFoto(final String foto) {
        this.foto = foto;
    }
}
