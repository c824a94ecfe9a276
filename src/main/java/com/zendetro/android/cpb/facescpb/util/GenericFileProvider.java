/*
 * Reuses the library FileProvider unchanged, under a class of its own.
 */
package com.zendetro.android.cpb.facescpb.util;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
