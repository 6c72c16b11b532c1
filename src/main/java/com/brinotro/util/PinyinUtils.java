package com.brinotro.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Pinyin of dish names for the search keypad (digits 1-9, letters on the phone layout
 * 2=abc ... 9=wxyz).
 */
public final class PinyinUtils {
    // keypad digit of each letter a..z
    private static final String KEYS = "22233344455566677778889999";

    /**
     * One segment per letter, digit or Chinese character of text: the character's readings in
     * lowercase without tones (ü as v), or the letter or digit itself. Other characters are left
     * out. "宫保鸡丁" gives {{"gong"}, {"bao"}, {"ji"}, {"ding"}}.
     */
    public static String[][] toPinyin(String text) {
        if (text == null)
            return null;
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        List<String[]> segments = new ArrayList<String[]>();
        for (char c : text.toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
            }
            if (readings != null && readings.length > 0) {
                LinkedHashSet<String> distinct = new LinkedHashSet<String>(Arrays.asList(readings));
                segments.add(distinct.toArray(new String[distinct.size()]));
            } else if (Character.isLetterOrDigit(c)) {
                segments.add(new String[] { String.valueOf(Character.toLowerCase(c)) });
            }
        }
        return segments.toArray(new String[segments.size()][]);
    }

    /**
     * Whether the typed keys spell the start of one reading of each of some consecutive segments,
     * e.g. the initials "4253" (gbjd) or "4664" (gong) for 宫保鸡丁. Empty keys match every name.
     */
    public static boolean matches(String key, String[][] pinyin) {
        if (key == null || key.length() == 0)
            return true;
        if (pinyin == null)
            return false;
        for (int i = 0; i < pinyin.length; i++) {
            if (matchFrom(key, 0, pinyin, i))
                return true;
        }
        return false;
    }

    private static boolean matchFrom(String key, int k, String[][] pinyin, int i) {
        if (k == key.length())
            return true;
        if (i == pinyin.length)
            return false;
        for (String reading : pinyin[i]) {
            for (int n = 0; n < reading.length() && k + n < key.length()
                    && keyOf(reading.charAt(n)) == key.charAt(k + n); n++) {
                if (matchFrom(key, k + n + 1, pinyin, i + 1))
                    return true;
            }
        }
        return false;
    }

    private static char keyOf(char c) {
        return c >= 'a' && c <= 'z' ? KEYS.charAt(c - 'a') : c;
    }
}
