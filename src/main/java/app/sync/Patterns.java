package app.sync;

import java.util.Locale;

import runtime.Intrinsics;
import text.StringUtils;
import text.TextPattern;

public abstract class Patterns {
    public static final TextPattern BASE64_PATTERN;
    public static final TextPattern EXTENSION_PATTERN;
    public static final TextPattern UUID_PATTERN;

    static {
        UUID_PATTERN = new TextPattern("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
        BASE64_PATTERN = new TextPattern("^[A-Za-z0-9+/]+={0,2}$");
        EXTENSION_PATTERN = new TextPattern("^\\.[a-z0-9]{1,16}$");
    }

    /**
     * Returns the lowercased extension with its dot, or "" when there is none or it fails the
     * pattern. For example, "Photo.JPG" gives ".jpg", "a.tar.gz" gives ".gz", and "name." gives
     * "".
     */
    public static final String extractExtension(String name) {
        String substring;
        int lastIndexOf = StringUtils.lastIndexOf(name, '.');
        if (lastIndexOf >= 0) {
            substring = name.substring(lastIndexOf);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            Locale locale = Locale.ROOT;
            // The ROOT locale keeps lowercasing the same whatever the device language.
            substring = substring.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(substring, "toLowerCase(...)");
        } else {
            substring = "";
        }
        if (EXTENSION_PATTERN.matches(substring)) {
            return substring;
        }
        return "";
    }
}
