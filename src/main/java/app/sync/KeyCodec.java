package app.sync;

import java.nio.charset.StandardCharsets;

/** Turns the text of an integration's private key into the bytes stored in its BLOB column. */
public final class KeyCodec {
    private KeyCodec() {
    }

    public static byte[] toBytes(String privateKey) {
        return privateKey.getBytes(StandardCharsets.UTF_8);
    }
}
