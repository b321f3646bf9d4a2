/*
 * Wraps the default SharedPreferences to hold server URLs, the access token and the client id,
 * shared across the app through one lazily created instance. Setters only stage values on a single
 * shared editor, so nothing persists until save commits them. The main server URL falls back to a
 * value read from resources at construction time, or to a placeholder default when that resource
 * is empty.
 */
package br.com.fendenor.mksac.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.fendenor.mksac.R;

public class Preferences {

    private static final String KEY_ACCESS_TOKEN = "ACCESS_TOKEN";

    private static final String KEY_ID_CLIENTE = "ID_CLIENTE";

    public static final String KEY_SERVER_URL = "SERVER_URL";

    public static final String KEY_CALLME_SERVER_URL = "CALLME_SERVER_URL";

    public static final String KEY_HOTSPOT_SERVER_URL = "HOTSPOT_SERVER_URL";

    private static final String DEFAULT_SERVER_URL = "http://ip do servidor:porta/mk/";

    private static final String DEFAULT_HOTSPOT_SERVER_URL = "http://203.0.113.214:8180/hotspot/";

    private static Preferences _preferences;

    private SharedPreferences prefs;

    private SharedPreferences.Editor editor;

    /**
     * Fallback for getServerUrl, read once from resources when the instance is built.
     */
    private String webrunUrl;

    public Preferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        String url = context.getString(R.string.webrun_url);
        if (url != null && !"".equals(url)) {
            webrunUrl = url;
        } else {
            webrunUrl = DEFAULT_SERVER_URL;
        }
    }

    private static void setupPreferences(Context ctx) {
        _preferences = new Preferences(ctx);
    }

    /**
     * The first caller's context builds the instance, and later contexts are ignored.
     */
    public static Preferences getInstance(Context context) {
        if (_preferences == null) {
            setupPreferences(context);
        }
        return _preferences;
    }

    public void save() {
        // commit writes every staged change synchronously before returning.
        editor.commit();
    }

    public void setServerUrl(String serverUrl) {
        // A value without a scheme separator is silently dropped, so "host:8080/mk/" leaves the
        // stored URL unchanged.
        if (serverUrl.contains("://")) {
            editor.putString(KEY_SERVER_URL, serverUrl);
        }
    }

    public void setCallMeServerUrl(String serverUrl) {
        editor.putString(KEY_CALLME_SERVER_URL, serverUrl);
    }

    public String getServerUrl() {
        return prefs.getString(KEY_SERVER_URL, webrunUrl);
    }

    public String getCallMeServerUrl() {
        // Unlike getServerUrl, this falls back to the placeholder default, not to the resource
        // URL.
        return prefs.getString(KEY_CALLME_SERVER_URL, DEFAULT_SERVER_URL);
    }

    public void setHotSpotServerUrl(String serverUrl) {
        editor.putString(KEY_HOTSPOT_SERVER_URL, serverUrl);
    }

    public String getHotSpotServerUrl() {
        return prefs.getString(KEY_HOTSPOT_SERVER_URL, DEFAULT_HOTSPOT_SERVER_URL);
    }

    public String getTokenAcesso() {
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    public void setTokenAcesso(String tokenAcesso) {
        editor.putString(KEY_ACCESS_TOKEN, tokenAcesso);
    }

    public static boolean isEmpty(Context context) {
        String serverUrl = Preferences.getInstance(context).getServerUrl();
        // True when the URL is empty or still equals the placeholder, for example when nothing is
        // stored and the resource string was empty.
        return (serverUrl == null || serverUrl.equals("") || serverUrl.equals(DEFAULT_SERVER_URL));
    }

    public void setIDCliente(String idCliente) {
        editor.putString(KEY_ID_CLIENTE, idCliente);
    }

    public String getIDCliente() {
        return prefs.getString(KEY_ID_CLIENTE, null);
    }
}
