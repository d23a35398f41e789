/*
 * Byte builder for the reader and card stand-ins, and hex text to bytes.
 */
package jp.dralenix.arrow.stub;

import java.io.ByteArrayOutputStream;

class Bytes {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Bytes add(int... values) {
        for (int v : values) out.write(v);
        return this;
    }

    Bytes add(byte[] values) {
        out.write(values, 0, values.length);
        return this;
    }

    byte[] get() {
        return out.toByteArray();
    }

    /** The bytes with a leading length byte that counts itself, as FeliCa frames carry it. */
    byte[] withLength() {
        byte[] body = get();
        return new Bytes().add(body.length + 1).add(body).get();
    }

    static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
