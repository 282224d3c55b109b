/*
 * Regex that image data must match before Base64 decoding.
 */
package app.sync;

import kotlin.text.Regex;

public abstract class Base64Patterns {
    public static final Regex base64Pattern = new Regex("^[A-Za-z0-9+/]+={0,2}$");
}
