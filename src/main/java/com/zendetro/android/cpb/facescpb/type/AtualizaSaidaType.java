/*
 * Adds nothing to BaseType; the tests receive it from comparaFoto and cancela.
 */
package com.zendetro.android.cpb.facescpb.type;

public class AtualizaSaidaType extends BaseType {
}
