package com.emc.common.java.utils;

import java.awt.Color;

/**
 * Converts colors from and to the HTML notation "#rrggbb".
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * "#ff0000" or "ff0000" gives red. Null, empty or unreadable text gives null.
     */
    public static Color htmlToColor(final String html) {
        if (html == null) {
            return null;
        }
        String value = html.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        if (value.length() != 6) {
            return null;
        }
        try {
            return new Color(Integer.parseInt(value, 16));
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * Red gives "#ff0000". Null gives an empty string.
     */
    public static String colorToHtml(final Color color) {
        if (color == null) {
            return "";
        }
        return String.format("#%06x", color.getRGB() & 0xffffff);
    }
}
