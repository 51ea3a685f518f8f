/*
 * Hands out the prompt icon only as a fixed Base64 string through getIconBase64, so callers must
 * decode it to get an image.
 */
package com.calbevan.sdk;

/**
 * The install prompt's icon: a 24x24 PNG of a solid teal disc, Base64-encoded.
 */
final class IconData {

    private static final String ICON_BASE64 =
            "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAASElEQVR42mNgGFBQmf2fKExTw0m2hFSDSbKIUsMJWkJTC6hlOFZLqG04hiWjFoxaMGoBHSygeVExPEpTulQ4dKky6VbpUwkAAJj6Afbov/YcAAAAAElFTkSuQmCC";

    static String getIconBase64() {
        return ICON_BASE64;
    }
}
