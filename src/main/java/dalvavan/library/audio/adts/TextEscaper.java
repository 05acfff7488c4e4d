package dalvavan.library.audio.adts;

/**
 * Text helpers for responses and logs.
 */
public final class TextEscaper {
    private TextEscaper() {
    }

    /**
     * XML-escapes a value, '&' first so the entities added later are not escaped again; null
     * gives an empty string.
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A playable URL has a scheme followed by "://" and something after it.
     */
    public static boolean isValid(String url) {
        return url != null && url.matches("[A-Za-z][A-Za-z0-9+.\\-]*://\\S.*");
    }
}
