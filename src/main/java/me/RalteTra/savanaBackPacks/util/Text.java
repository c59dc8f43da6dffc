package me.RalteTra.savanaBackPacks.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the config's colour codes into the section-sign form that the client reads.
 */
public final class Text {

    private static final Pattern HEX = Pattern.compile("&#([0-9A-Fa-f]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9A-Fa-fK-Ok-oRr])");

    private Text() {
    }

    /**
     * "&#A76A3D" becomes "§x§A§7§6§A§3§D" and "&a" becomes "§a". A "&" before any other character
     * stays as it is.
     */
    public static String color(String text) {
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            StringBuilder replacement = new StringBuilder("§x");
            for (char digit : hex.group(1).toCharArray()) {
                replacement.append('§').append(digit);
            }
            hex.appendReplacement(out, Matcher.quoteReplacement(replacement.toString()));
        }
        hex.appendTail(out);
        return CODE.matcher(out).replaceAll(match -> "§" + match.group(1).toLowerCase());
    }
}
