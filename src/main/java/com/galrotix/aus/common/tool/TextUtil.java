package com.galrotix.aus.common.tool;

import java.util.regex.Pattern;

public class TextUtil {

    /**
     * True when the whole text matches the regular expression.
     */
    public static boolean checkReg(String regex, String text) {
        return text != null && Pattern.matches(regex, text);
    }
}
