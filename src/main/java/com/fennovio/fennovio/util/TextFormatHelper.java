/*
 * Detects HTML superscript and subscript tags and wraps their contents in small tags by inserting
 * text at regex match positions, and checks email syntax against Android's built-in address
 * pattern.
 */
package com.fennovio.fennovio.util;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFormatHelper {

    public static String insertAt(String original, String toInsert, int position) {
        StringBuilder sb = new StringBuilder(original);
        sb.insert(position, toInsert);
        return new String(sb);
    }

    public static boolean hasSubscript(String html) {
        return html.contains("<sub");
    }

    public static boolean hasSuperscript(String html) {
        return html.contains("<sup");
    }

    public static boolean hasSuperOrSub(String html) {
        return hasSubscript(html) || hasSuperscript(html);
    }

    /**
     * The has-checks also match tags with attributes, but only exact <sup> and <sub> openings are
     * found here, so tags with attributes are left unwrapped.
     */
    public static String replaceSupSubWithSmall(String html) {
        if (hasSuperscript(html)) {
            List<Integer> supIndexes = findMatchIndexes(html, "<sup>");
            for (int i = 0; i < supIndexes.size(); i++) {
                // Positions come from the unmodified string, and each earlier 7-character <small>
                // insert shifts later ones right by 7; the +5 skips past the opening tag itself.
                int offSet = i*7;
                html = insertAt(html, "<small>", supIndexes.get(i) + 5 + offSet);
            }
            // Closing tags are searched after the opening inserts, so their positions already
            // include those shifts and only the 8-character </small> inserts from this loop need
            // offsetting.
            List<Integer> closeSupIndexes = findMatchIndexes(html, "</sup>");
            // Bounded by the opening-tag count, so fewer closing tags than openings makes get
            // throw.
            for (int i = 0; i < supIndexes.size(); i++) {
                int offSet = i*8;
                html = (insertAt(html, "</small>", closeSupIndexes.get(i) + offSet));
            }
        }

        if (hasSubscript(html)) {
            List<Integer> subIndexes = findMatchIndexes(html, "<sub>");
            for (int i = 0; i < subIndexes.size(); i++) {
                int offSet = i*7;
                html = (insertAt(html, "<small>", subIndexes.get(i) + 5 + offSet));
            }
            List<Integer> closeSubIndexes = findMatchIndexes(html, "</sub>");
            for (int i = 0; i < subIndexes.size(); i++) {
                int offSet = i*8;
                html = (insertAt(html, "</small>", closeSubIndexes.get(i) + offSet));
            }
        }

        return html;
    }

    public static List<Integer> findMatchIndexes(String text, String pattern) {
        List<Integer> positions = new ArrayList<>();
        // The argument is compiled as a regex, so metacharacters in it are interpreted rather than
        // matched literally.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        while (m.find()) {
            positions.add(m.start());
        }
        return positions;
    }

    public static boolean isEmail(String email) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return false;
        }
        return true;
    }
}
