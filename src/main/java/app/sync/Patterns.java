/*
 * Holds precompiled validation regexes and derives a safe, lower-case file extension from a name.
 */
package app.sync;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class Patterns {
    public static final Regex BASE64_PATTERN;
    public static final Regex EXTENSION_PATTERN;
    public static final Regex UUID_PATTERN;

    static {
        UUID_PATTERN = new Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
        BASE64_PATTERN = new Regex("^[A-Za-z0-9+/]+={0,2}$");
        EXTENSION_PATTERN = new Regex("^\\.[a-z0-9]{1,16}$");
    }

    public static final String extractExtension(String name) {
        String extension;
        // Searches backwards from the last character. A name with no dot gives -1 and so the empty
        // extension.
        int dot = StringsKt.lastIndexOf(name, '.', StringsKt.getLastIndex(name), false);
        if (dot >= 0) {
            // Keeps the dot. Example: "Photo.JPG" becomes ".jpg", which matches and is returned.
            extension = name.substring(dot);
            Intrinsics.checkNotNullExpressionValue(extension, "substring(...)");
            Locale locale = Locale.ROOT;
            extension = extension.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
        } else {
            extension = "";
        }
        // Only a dot followed by 1 to 16 lowercase letters or digits passes. "a.tar.gz" gives
        // ".gz", while "name." gives "." and "x.a b" gives ".a b", and both of these return "".
        if (EXTENSION_PATTERN.matches(extension)) {
            return extension;
        }
        return "";
    }
}
