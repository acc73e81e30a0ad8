// Small replacement for HttpCore's ByteArrayBuffer (a growing byte array), under the obfuscated name the project uses.
package d.a.a.a.x0;

import java.util.Arrays;

public final class c_2 {
    private byte[] a;
    private int b;

    public c_2(int capacity) {
        a_2.a(capacity >= 0, "Buffer capacity may not be negative");
        this.a = new byte[capacity];
    }

    // append
    public void a(byte[] bytes, int offset, int length) {
        // A null array throws NullPointerException here, unlike HttpCore's ByteArrayBuffer, whose
        // append returns without doing anything.
        if (offset < 0 || length < 0 || offset + length < 0 || offset + length > bytes.length) {
            throw new IndexOutOfBoundsException("off: " + offset + " len: " + length + " b.length: " + bytes.length);
        }
        int needed = this.b + length;
        if (needed > this.a.length) {
            this.a = Arrays.copyOf(this.a, Math.max(needed, this.a.length << 1));
        }
        System.arraycopy(bytes, offset, this.a, this.b, length);
        this.b = needed;
    }

    // toByteArray
    public byte[] g() {
        return Arrays.copyOf(this.a, this.b);
    }
}
