package com.emc.common.java.utils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Turns HTML into plain text with CRLF line breaks. Text without tags is returned unchanged.
 */
public final class HtmltoText {

    private HtmltoText() {
    }

    /**
     * Drops head, style and script blocks and all tags, breaks lines at br, p, div, tr and li,
     * and decodes entities: "a<br>b &amp; c" gives "a\r\nb & c". Null gives "".
     */
    public static String getText(final String html) {
        if (html == null) {
            return "";
        }
        if (html.indexOf('<') < 0 || !html.matches("(?s).*<[a-zA-Z/!][^>]*>.*")) {
            return html;
        }
        String text = html.replaceAll("(?is)<(head|style|script)[^>]*>.*?</\\1\\s*>", "");
        text = text.replaceAll("(?is)<!--.*?-->", "");
        text = text.replaceAll("[\r\n]+", " ");
        text = text.replaceAll("(?i)<br\\s*/?>", "\r\n");
        text = text.replaceAll("(?i)</(p|div|tr|li|h[1-6]|table|blockquote)\\s*>", "\r\n");
        text = text.replaceAll("(?s)<[^>]*>", "");
        text = StringEscapeUtils.unescapeHtml(text).replace('\u00a0', ' ');
        return text.replaceAll("[ \t]*\r\n[ \t]*", "\r\n");
    }
}
