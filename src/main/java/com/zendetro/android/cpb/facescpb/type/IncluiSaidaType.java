/*
 * Adds nothing to BaseType; CpbWSTest reads its IMEI from incluiBiometria.
 */
package com.zendetro.android.cpb.facescpb.type;

public class IncluiSaidaType extends BaseType {
}
