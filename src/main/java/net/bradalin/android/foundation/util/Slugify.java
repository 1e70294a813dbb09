/*
 * Makes a lowercase slug. For "Café au lait!", the accent mark is dropped, spaces and "!" become
 * hyphens and the trailing hyphen is trimmed, giving "cafe-au-lait".
 */
package net.bradalin.android.foundation.util;

import java.text.Normalizer;
import java.util.Locale;

public class Slugify {
    public static String slugify(String text) {
        String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        s = s.replaceAll("[^\\p{Alnum}._-]+", "-").replaceAll("^[-.]+|-+$", "");

        return s.toLowerCase(Locale.ROOT);
    }
}
