// Stand-in for MrLib Core: colour codes. "&" codes become section-sign codes, "&#RRGGBB" a hex
// colour, and "{#RRGGBB>}text{#RRGGBB<}" a gradient over the text, style codes inside it kept.
package eu.fenvilix.mrlibcore.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MrLibColors {
    private static final Pattern GRADIENT = Pattern.compile("\\{#([0-9a-fA-F]{6})>}(.*?)\\{#([0-9a-fA-F]{6})<}");
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern STYLE = Pattern.compile("[&\u00a7]([k-orK-OR])");

    private MrLibColors() {}

    public static String colorize(String text) {
        if (text == null) return "";
        Matcher gradient = GRADIENT.matcher(text);
        StringBuilder out = new StringBuilder();
        while (gradient.find()) {
            String coloured = gradient(gradient.group(2), Integer.parseInt(gradient.group(1), 16), Integer.parseInt(gradient.group(3), 16));
            gradient.appendReplacement(out, Matcher.quoteReplacement(coloured));
        }
        gradient.appendTail(out);
        Matcher hex = HEX.matcher(out.toString());
        out = new StringBuilder();
        while (hex.find()) hex.appendReplacement(out, Matcher.quoteReplacement(hex(Integer.parseInt(hex.group(1), 16))));
        hex.appendTail(out);
        return CODE.matcher(out.toString()).replaceAll("\u00a7$1");
    }

    /** Each visible character gets its own colour, then the styles in force (a colour resets them). */
    private static String gradient(String text, int from, int to) {
        int visible = STYLE.matcher(text).replaceAll("").length();
        StringBuilder out = new StringBuilder();
        String styles = "";
        int index = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c == '&' || c == '\u00a7') && i + 1 < text.length() && "klmnorKLMNOR".indexOf(text.charAt(i + 1)) >= 0) {
                char code = Character.toLowerCase(text.charAt(++i));
                styles = code == 'r' ? "" : styles + "\u00a7" + code;
                continue;
            }
            double t = visible > 1 ? (double) index++ / (visible - 1) : 0;
            int rgb = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int a = (from >> shift) & 0xFF, b = (to >> shift) & 0xFF;
                rgb |= (int) Math.round(a + (b - a) * t) << shift;
            }
            out.append(hex(rgb)).append(styles).append(c);
        }
        return out.toString();
    }

    private static String hex(int rgb) {
        StringBuilder out = new StringBuilder("\u00a7x");
        for (char c : String.format("%06x", rgb).toCharArray()) out.append('\u00a7').append(c);
        return out.toString();
    }
}
