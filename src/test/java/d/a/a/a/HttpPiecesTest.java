/*
 * Exercises l and m on requests of class q, and g's static a and b on entities, with hand-built
 * contexts, connections and entities. context builds an e_2 that holds only the target host and
 * connection attributes, so each test decides what a Host lookup can find. host runs an l on a
 * request and reads the Host header back. Counting records every header added, showing whether one
 * was added beside a header the request already had. Entities wrap a Stream that records close, so
 * tests see whether reading or consuming closed the content.
 */
package d.a.a.a;

import d.a.a.a.v0.e_2;
import d.a.a.a.v0.l;
import d.a.a.a.v0.m;
import d.a.a.a.x0.g;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HttpPiecesTest {
    private static final c0 HTTP_1_1 = new v(1, 1);

    private static e_2 context(n targetHost, j connection) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("http.target_host", targetHost);
        attributes.put("http.connection", connection);
        // The map's get serves as the e_2, so any other name gives null. A host or connection
        // passed as null reads the same as one never stored.
        return attributes::get;
    }

    private static o connection(InetAddress address, int port) {
        // The connection supplies only its address, through getRemoteAddress, and its port,
        // through e.
        return new o() {
            @Override
            public InetAddress getRemoteAddress() {
                return address;
            }

            @Override
            public int e() {
                return port;
            }
        };
    }

    /** Counts added headers, so that a header added beside an existing one shows. */
    private static final class Counting extends q {
        int added;

        Counting() {
            super("GET", HTTP_1_1);
        }

        @Override
        public void a(String name, String value) {
            // Counted before the call to super, so added counts calls, not the headers the request
            // ends up holding.
            this.added++;
            super.a(name, value);
        }
    }

    private static String host(q request, e_2 context) throws b0 {
        // A null result means no Host header was set.
        new l().a(request, context);
        return request.b("Host");
    }

    @Test
    public void hostComesFromTargetHostThenConnection() throws b0 {
        o conn = connection(InetAddress.getLoopbackAddress(), 8443);
        // example.com on port 8080 gives "example.com:8080", and port -1 drops the port. With no
        // target host, the connection's host name and its port 8443 are used.
        assertEquals("example.com:8080", host(new q("GET", HTTP_1_1), context(new n("example.com", 8080), conn)));
        assertEquals("example.com", host(new q("GET", HTTP_1_1), context(new n("example.com", -1), null)));
        assertEquals(InetAddress.getLoopbackAddress().getHostName() + ":8443", host(new q("GET", HTTP_1_1), context(null, conn)));
        // CONNECT above HTTP/1.0 is handled like any request
        assertEquals("example.com:443", host(new q("CONNECT", HTTP_1_1), context(new n("example.com", 443), null)));

        Counting request = new Counting();
        // A lowercase host header is added first and is kept under both contexts. added stays 1,
        // so no second Host was added, and the lookup for "Host" found "host".
        request.a("host", "kept.example");
        assertEquals("kept.example", host(request, context(new n("example.com", 80), conn)));
        assertEquals("kept.example", host(request, context(null, null)));
        assertEquals(1, request.added);
    }

    @Test
    public void connectAtHttp10OrLowerAndMissingHostBelow11AreLeftAlone() throws b0 {
        n target = new n("example.com", 80);
        // In this test, CONNECT at v.e and lowercase connect at 0.9 get no Host. Neither does GET
        // at v.e with no target host, with or without a bare j as connection.
        assertNull(host(new q("CONNECT", v.e), context(target, null)));
        assertNull(host(new q("connect", new v(0, 9)), context(target, null)));
        assertNull(host(new q("GET", v.e), context(null, null)));
        assertNull(host(new q("GET", v.e), context(null, new j() { })));
    }

    @Test
    public void missingHostAtHttp11IsAProtocolError() {
        // Three connections are tried: none, a bare j, and an o with a null address. At 1.1 each
        // must throw b0 with this message.
        for (j conn : new j[]{null, new j() { }, connection(null, 80)}) {
            try {
                host(new q("GET", HTTP_1_1), context(null, conn));
                fail("no protocol error");
            } catch (b0 expected) {
                assertEquals("Target host missing", expected.getMessage());
            }
        }
    }

    @Test
    public void userAgentFromParamsElseDefault() {
        // These params answer only http.useragent. Below, their value beats the default. Without
        // params, or with params giving null, the default is used. m() without a default adds
        // nothing. An existing user-agent header is kept, and nothing is added even though the
        // params have a value.
        d.a.a.a.t0.e_2 params = name -> "http.useragent".equals(name) ? "Params/1.0" : null;
        q request = new q("GET", HTTP_1_1);
        request.a(params);
        new m("Default/2.0").a(request, context(null, null));
        assertEquals("Params/1.0", request.b("User-Agent"));

        request = new q("GET", HTTP_1_1);
        new m("Default/2.0").a(request, context(null, null));
        assertEquals("Default/2.0", request.b("User-Agent"));

        request = new q("GET", HTTP_1_1);
        request.a(name -> null);
        new m("Default/2.0").a(request, context(null, null));
        assertEquals("Default/2.0", request.b("User-Agent"));

        Counting counting = new Counting();
        new m().a(counting, context(null, null));
        assertEquals(0, counting.added);

        counting = new Counting();
        counting.a(params);
        counting.a("user-agent", "Mine/3.0");
        new m("Default/2.0").a(counting, context(null, null));
        assertEquals("Mine/3.0", counting.b("User-Agent"));
        assertEquals(1, counting.added);
    }

    private static final class Stream extends ByteArrayInputStream {
        boolean closed;

        Stream(byte[] bytes) {
            super(bytes);
        }

        @Override
        public void close() {
            this.closed = true;
        }
    }

    private static k entity(InputStream content, long length, boolean streaming) {
        return new k() {
            @Override
            public boolean g() {
                return streaming;
            }

            @Override
            public InputStream t0() {
                return content;
            }

            @Override
            public long n() {
                return length;
            }
        };
    }

    @Test
    public void entityIsReadIntoBytesAndClosed() throws IOException {
        // Multiplying by 31 fills the body with a varying pattern, so a dropped or misplaced chunk
        // changes the array.
        byte[] body = new byte[10000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte)(i * 31);
        }
        // Lengths tried: exact, -1, and 10, far below the real 10000. Each reads the whole stream
        // and closes it, so the stated length does not cap the read.
        for (long length : new long[]{body.length, -1, 10}) {
            Stream stream = new Stream(body);
            assertArrayEquals(body, g.b(entity(stream, length, true)));
            assertTrue(stream.closed);
        }
        // Empty content gives an empty array; null content gives null rather than an exception.
        assertArrayEquals(new byte[0], g.b(entity(new Stream(new byte[0]), 0, false)));
        assertNull(g.b(entity(null, 5, false)));

        Stream stream = new Stream(body);
        try {
            // Integer.MAX_VALUE + 1 is larger than any byte array can hold. The
            // IllegalArgumentException still leaves the stream closed.
            g.b(entity(stream, Integer.MAX_VALUE + 1L, true));
            fail("too large entity buffered");
        } catch (IllegalArgumentException expected) {
            assertTrue(stream.closed);
        }
        try {
            g.b(null);
            fail("null entity read");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void consumeClosesOnlyAStreamingEntity() throws IOException {
        // A null entity and null content both return without throwing. Of the two streams below,
        // only the entity whose g() is true gets closed.
        g.a(null);
        g.a(entity(null, -1, true));
        Stream streaming = new Stream(new byte[]{1});
        g.a(entity(streaming, 1, true));
        assertTrue(streaming.closed);
        Stream repeatable = new Stream(new byte[]{1});
        g.a(entity(repeatable, 1, false));
        assertFalse(repeatable.closed);
    }
}
