/*
 * Helpers for entities of type k. a closes the content stream when entity.g() is true, and b reads
 * all of the content into a byte array, closing the stream once reading has started.
 */
package d.a.a.a.x0;

import d.a.a.a.k;

import java.io.IOException;
import java.io.InputStream;

public final class g {
    public static void a(k entity) throws IOException {
        InputStream stream;
        // A null entity is ignored. The stream is closed only when g() is true and t0() returns a
        // stream.
        if (entity == null) {
            return;
        }
        if (entity.g() && (stream = entity.t0()) != null) {
            stream.close();
        }
    }

    public static byte[] b(k entity) throws IOException {
        int capacity;
        int read;
        byte[] chunk;
        c_2 byteArrayBuffer;
        InputStream inputStream;
        a_2.a(entity, "Entity");
        inputStream = entity.t0();
        // When there is no stream, null is returned rather than an empty array.
        if (inputStream == null) {
            return null;
        }
        try {
            a_2.a(entity.n() <= Integer.MAX_VALUE, "HTTP entity too large to be buffered in memory");
            capacity = (int)entity.n();
            // A negative length from n() falls back to a starting capacity of 4096. For example,
            // n() = -1 gives 4096 and n() = 200 gives 200.
            if (capacity < 0) {
                capacity = 4096;
            }
            byteArrayBuffer = new c_2(capacity);
            chunk = new byte[4096];
            // Reads 4096-byte chunks and appends each one until read returns -1, then returns the
            // buffer's bytes.
            do {
                if ((read = inputStream.read(chunk)) == -1) {
                    return byteArrayBuffer.g();
                }
                byteArrayBuffer.a(chunk, 0, read);
            } while (true);
        }
        finally {
            // This runs on every exit from the try, including exceptions while reading, so the
            // stream is closed in all of those cases.
            inputStream.close();
        }
    }
}
