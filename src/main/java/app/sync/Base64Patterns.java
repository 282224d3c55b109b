package app.sync;

import r0.e_2;

public abstract class Base64Patterns {
    /**
     * Allows at most two trailing "=" and no whitespace. The length is not checked, so decoding
     * can still fail.
     */
    public static final e_2 base64Pattern = new e_2("^[A-Za-z0-9+/]+={0,2}$");
}
