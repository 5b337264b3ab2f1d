/*
 * Works out the TSP server's base URL each time it is asked, checking three sources in a fixed
 * order and trimming the result into a form that callers can append paths to.
 */
package org.elnenor.token.network;

import android.content.Context;

import org.elnenor.token.R;

/**
 * Where the TSP server is. The address comes from the string resource tsp_base_url unless it is
 * overridden at run time, first by setBaseUrl (tests use this for a server on a free port), then by
 * the system property tsp.base.url.
 */
public final class NetworkConfig {

    public static final String BASE_URL_PROPERTY = "tsp.base.url";

    /**
     * The run-time override; null or empty means "use the property or the resource".
     */
    public static String baseUrl;

    /**
     * The client id some screens pass to TspInteractionManager.getInstance, which does not depend
     * on it.
     */
    public static String clientId = "";

    private NetworkConfig() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * The base URL without a trailing slash, or null when none is configured.
     */
    public static String getBaseUrl(Context context) {
        // Sources are tried in order: setBaseUrl's value, then the tsp.base.url property, then the
        // resource. An empty string at any step falls through to the next.
        String url = baseUrl;
        if (url == null || url.isEmpty()) {
            url = System.getProperty(BASE_URL_PROPERTY);
        }
        // With a null context the resource is skipped, so the result can be null even when the
        // resource holds a value.
        if ((url == null || url.isEmpty()) && context != null) {
            url = context.getString(R.string.tsp_base_url);
        }
        if (url == null || url.isEmpty()) {
            return null;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
