package com.brinotro.diandian.net;

/**
 * Absolute addresses of the backend's web pages and API paths.
 */
public final class ApiUrls {

    /** The host of the web pages (buy, renew, contact) that the admin screens open. */
    private static final String WEB_BASE = "https://api.shop.example/";

    /** The host of the backend API (see api/ApiClient). */
    private static final String API_BASE = "https://api.brinotro.com/";

    public static String getWebUrl(String path) {
        return WEB_BASE + path;
    }

    public static String getApiUrl(String path) {
        return API_BASE + path;
    }
}
