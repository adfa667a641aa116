/*
 * Checks a URL's form with java.net.URI alone; no connection is opened.
 */
package com.netease.environment.util;

import java.net.URI;

public class UrlUtils {

    /**
     * True for an absolute http or https URL with a host; null, blank and malformed URLs are
     * rejected.
     */
    public static boolean isValid(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // A relative or opaque URI has no host and fails, e.g. "http:foo"; a syntax error is
            // caught and gives false.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
