/*
 * Static helpers shared across the app: reflective calls, a device id, a connectivity check, error
 * text for display, runtime permissions and a private key-value store. The device id and the store
 * share state: from Android 10 on, getIMEI and setIMEI keep the id in a static cache backed by the
 * "imei" preference. That preference lives in one SharedPreferences instance that lePreferencia
 * and gravaPreferencia open lazily on first use. Permissions take two steps: obterPermissoesApp
 * lists what is still missing, and obterPermissao asks the user for a given list.
 */
package com.zendetro.android.cpb.facescpb.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrUtil {

    public static String ABORDAGEM_KEY = "<ABORDAGEM_KEY>";
    private static String imei = null;
    private static SharedPreferences preferencias = null;

    /**
     * Calls a public method by name with zero or one argument. The parameter type is the
     * argument's runtime class, so a method declared with a supertype or a primitive is not found;
     * for example, an Integer never matches foo(int). A null argument looks up the no-argument
     * overload.
     */
    public static Object invocaMetodo(Object objetoReflection, String metodo, Object parametro) {
        try {
            Class[] parametros;
            Object[] argumentos;
            if (parametro != null) {
                parametros = new Class[]{parametro.getClass()};
                argumentos = new Object[]{parametro};
            } else {
                parametros = new Class[]{};
                argumentos = new Object[]{};
            }
            Class cls = objetoReflection.getClass();
            Method metodoAcao = cls.getMethod(metodo, parametros);
            return metodoAcao.invoke(objetoReflection, argumentos);
        } catch (InvocationTargetException e) {
            final Throwable t = e.getTargetException();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * From Android 10 the id comes from the cache, or else from the "imei" preference, and stays
     * null until setIMEI stores one. Older versions query the telephony service on every call.
     */
    public static String getIMEI(Context mContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (imei == null) {
                imei = lePreferencia(mContext, "imei");
            }
            return imei;
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Older devices read the id from the telephony service and strip spaces, dashes,
            // slashes, backslashes and dots, so "35-123/4" becomes "351234"; a device without an id
            // gives null.
            String deviceId = telephonyManager.getDeviceId();
            return deviceId == null ? null : deviceId
                               .replace(" ", "")
                               .replace("-", "")
                               .replace("/", "")
                               .replace("\\", "")
                               .replace(".", "");
        }

    }

    /**
     * Only from Android 10 is the value kept, both in memory and in the preference. On older
     * versions the argument is ignored and the cache cleared, because getIMEI reads the telephony
     * service there.
     */
    @SuppressLint("InlinedApi")
    public static void setIMEI(Context mContext, String imei) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PrUtil.imei = imei;
            gravaPreferencia(mContext, "imei", imei);
        } else {
            PrUtil.imei = null;
        }
    }

    /**
     * Verifica se o telefone possuí conexão com a internet
     */
    public static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the call gives null and so false; a network that exists but is
        // not connected also gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds display text. Null pointer errors and exceptions without a message fall back to the
     * stack trace. Messages containing the marker use toString, which keeps the exception class
     * name.
     */
    public static String trataException(Exception e) {
        String lErro = null;
        if (e instanceof NullPointerException) {
            lErro = "NullPointException " + Arrays.toString(e.getStackTrace());
        } else if (e.getMessage() != null) {
            if (e.getMessage().toLowerCase().contains("<runtimeexception>")) {
                lErro = e.toString();
            } else {
                lErro = e.getMessage();
            }
        } else {
            lErro = Arrays.toString(e.getStackTrace());
        }
        // A 600-character text keeps its first 500 characters plus "...", 503 in all.
        if (lErro.length() > 500) {
            return lErro.substring(0, 500) + "...";
        }
        return lErro;
    }

    /**
     * Returns the declared permissions not yet granted. Before Android 6 it returns an empty
     * array, since permissions are granted at install. It returns null when write-settings access
     * is missing and its system screen was just opened, so callers must tell null from empty.
     */
    public static String[] obterPermissoesApp(final Context mContext) {
        final List<String> naoPossuidas = new ArrayList<>();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // versoes anteriores a versao 6 e seu modelo antigo de permissoes
                return new String[0];
            }
            final PackageInfo infoPacote = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (infoPacote.requestedPermissions != null) {
                for (final String permissao: infoPacote.requestedPermissions) {
                    if (ContextCompat.checkSelfPermission(mContext, permissao) != PackageManager.PERMISSION_GRANTED) {
                        if (Manifest.permission.WRITE_SETTINGS.equals(permissao)) {
                            // nao eh possivel obter permissao por ContextCompactPermission, vamos
                            // direto na pagina de permissoes
                            if (! checkSystemWritePermission(mContext)) {
                                // Stops at once, so permissions declared after this one go
                                // unchecked in this call.
                                return null;
                            }
                        } else {
                            naoPossuidas.add(permissao);
                        }
                    }
                }

            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return naoPossuidas.toArray(new String[0]);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean checkSystemWritePermission(final Context mContext) {
        boolean retorno = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retorno = Settings.System.canWrite(mContext);
            if (! retorno) {
                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                mContext.startActivity(intent);
            }
        }
        return retorno;
    }

    /**
     * Requests only the listed permissions not yet granted, under the given request code, and
     * requests nothing when all are granted. The answer arrives asynchronously in the activity's
     * permission result callback.
     */
    public static void obterPermissao(final Activity mContext, final String[] listaPermissoes, final int requestCode) {
        final List<String> naoPossuidas = new ArrayList<>();
        for (final String permissao : listaPermissoes) {
            if (ContextCompat.checkSelfPermission(mContext, permissao) != PackageManager.PERMISSION_GRANTED) {
                naoPossuidas.add(permissao);
            }
        }
        if (! naoPossuidas.isEmpty()) {
            ActivityCompat.requestPermissions(mContext, naoPossuidas.toArray(new String[0]), requestCode);
        }
    }

    /**
     * Opens the private "PrFacesCPB" store with the first context passed and reuses it afterwards.
     * A key never written reads as null.
     */
    public static String lePreferencia(final Context mContext, final String parametro) {
        if (preferencias == null) {
            preferencias = mContext.getSharedPreferences("PrFacesCPB", Context.MODE_PRIVATE);
        }
        return preferencias.getString(parametro, null);
    }

    public static void gravaPreferencia(final Context mContext, final String parametro, final String valor) {
        if (preferencias == null) {
            preferencias = mContext.getSharedPreferences("PrFacesCPB", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putString(parametro, valor.toString());
        // commit writes synchronously, and its success flag is discarded.
        editor.commit();
    }
}
