package net.beltaza.mod.lib.text;

import java.util.Map;
import java.util.regex.Pattern;

/** Message text: placeholders and colour codes. */
public final class Text {

    /** A colour or format code, written with '&' in the settings or with the server's '§'. */
    private static final Pattern CODE = Pattern.compile("[&§]([0-9a-fk-orA-FK-OR])");

    private Text() {}

    /** Replaces each %key% with its value. */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) return "";
        String result = text;
        for (Map.Entry<String, String> value : values.entrySet()) {
            result = result.replace("%" + value.getKey() + "%", value.getValue() == null ? "" : value.getValue());
        }
        return result;
    }

    /** Turns the '&' colour codes into the server's '§' codes. */
    public static String chat(String text) {
        return CODE.matcher(text).replaceAll("§$1");
    }

    /** The text without colour codes, e.g. for console lines. */
    public static String strip(String text) {
        return CODE.matcher(text).replaceAll("");
    }
}
