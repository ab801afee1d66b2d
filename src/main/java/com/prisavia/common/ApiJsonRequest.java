package com.prisavia.common;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import com.prisavia.woad.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON POST to the web API. The screens name the API by its public address; where the setting
 * {@link #BASE_URL_KEY} holds another base address, the request goes there instead.
 */
public class ApiJsonRequest extends JsonObjectRequest {
    /** Preference key of the web API's base address; empty means the public address. */
    public static final String BASE_URL_KEY = "web_api_base_url";
    static final String PUBLIC_BASE_URL = "https://api.winlink.org";

    private ApiJsonRequest(String url, JSONObject body, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, body, listener, errorListener);
    }

    public static ApiJsonRequest create(String url, JSONObject body, Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) throws JSONException {
        return new ApiJsonRequest(resolve(url), body, listener, errorListener);
    }

    /**
     * Puts the configured base address in place of the public one at the start of the URL.
     */
    static String resolve(String url) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null || !url.startsWith(PUBLIC_BASE_URL))
            return url;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String base = preferences.getString(BASE_URL_KEY, "").trim();
        if (base.isEmpty())
            return url;
        if (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        return base + url.substring(PUBLIC_BASE_URL.length());
    }
}
