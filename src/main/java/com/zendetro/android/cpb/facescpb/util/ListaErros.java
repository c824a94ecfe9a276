/*
 * Keeps error messages in the order they were added; add appends, get reads by position, size
 * counts them and clear empties the list. An index out of range throws, as List.get does.
 */
package com.zendetro.android.cpb.facescpb.util;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ListaErros implements Serializable {
    private static final long serialVersionUID = 1;
    private List<String> mLista = null;

    public ListaErros() {
        mLista = new LinkedList<String>();
    }

    public void add(final String mensagem) {
        mLista.add(mensagem);
    }

    public void clear() {
        mLista.clear();
    }

    public String get(final int indice) {
        return mLista.get(indice);
    }

    public int size() {
           return mLista.size();
    }
}
