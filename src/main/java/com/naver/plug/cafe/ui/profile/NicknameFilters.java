/*
 * create returns two filters applied in array order. The character filter runs first, and the
 * LengthFilter sees only what it kept, so dropped characters never count toward MAX_LENGTH.
 */
package com.naver.plug.cafe.ui.profile;

import android.text.InputFilter;

/**
 * Input filters of the nickname field: at most MAX_LENGTH characters, and only letters, digits,
 * '_', '-', '.' and spaces (anything else typed or pasted is dropped).
 */
public class NicknameFilters {
    public static final int MAX_LENGTH = 20;

    public static InputFilter[] create() {
        InputFilter allowedCharacters = (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                // isLetterOrDigit accepts letters and digits of any script, not only ASCII. For
                // example, pasting "a!b c" gives "ab c".
                if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ' ') {
                    kept.append(c);
                }
            }
            // null keeps the source as it is
            return kept.length() == end - start ? null : kept;
        };
        return new InputFilter[]{allowedCharacters, new InputFilter.LengthFilter(MAX_LENGTH)};
    }
}
