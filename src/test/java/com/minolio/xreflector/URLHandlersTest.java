/*
 * Exercises two URL mechanisms through JUnit tests. The first registers stub resource providers
 * with CustomURLConnection, switches protocols on and off, and checks both what opened streams
 * return and that disabled or unregistered hosts make openStream throw IOException. The second
 * registers byte arrays for mem: URLs with the shared ByteArrayURLStreamHandler, reads them back
 * directly and through a jar: URL, and captures System.out to check the order of traced connection
 * calls. Both tests change static registration state, and each ends by removing what it added.
 */
package com.minolio.xreflector;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

import com.minolio.xreflector.ByteArrayURLConnection.ByteArrayURLStreamHandler;
import com.minolio.xreflector.ByteArrayURLConnection.ByteArrayURLStreamHandlerFactory;
import com.minolio.xreflector.CustomURLConnection.CustomResourceProvider;

public class URLHandlersTest {

    /**
     * Reads byte by byte until read returns -1, closes the stream, then decodes everything
     * collected as UTF-8.
     */
    static String read(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int c = is.read(); c >= 0; c = is.read()) {
            baos.write(c);
        }
        is.close();
        return baos.toString("UTF-8");
    }

    /**
     * The stub's stream content is text + ":" + name, so with text "doc" and name "dir/a.txt" a
     * reader gets "doc:dir/a.txt". This shows which provider answered and which name it was given.
     */
    static CustomResourceProvider provider(final String host, final String text, final String... protocols) {
        return new CustomResourceProvider() {
            public Collection<String> getProtocols() {
                return Arrays.asList(protocols);
            }

            public String getHost() {
                return host;
            }

            public InputStream getInputStreamForName(String name) {
                return new ByteArrayInputStream((text + ":" + name).getBytes());
            }
        };
    }

    /**
     * Passes only when opening throws IOException; the AssertionError from fail() is not an
     * IOException, so it escapes the catch.
     */
    static void assertRefused(URL url) {
        try {
            url.openStream();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void customProtocolServesProviderStreams() throws Exception {
        // docs is passed twice, but the host checks below still expect exactly two xres hosts.
        CustomResourceProvider docs = provider("docs", "doc", "xres"), other = provider("other", "oth", "xres", "yres");
        CustomURLConnection.registerCustomResourceProvider(docs, other, docs);
        // A null protocol stands for the whole mechanism, which starts disabled.
        assertFalse(CustomURLConnection.isEnabled(null));
        CustomURLConnection.enable(null);
        assertTrue(CustomURLConnection.isEnabled(null));
        // Protocol names match regardless of case.
        assertTrue(CustomURLConnection.isEnabled("XRES"));
        assertFalse(CustomURLConnection.isEnabled("zres"));

        URL url = new URL("xres://docs/dir/a.txt");
        // The host picks the provider, and the path without its leading slash becomes the name.
        assertEquals("doc:dir/a.txt", read(url.openStream()));
        assertEquals("oth:b", read(new URL("xres://other/b").openStream()));
        assertEquals("oth:c", read(new URL("yres://other/c").openStream()));
        assertEquals(2, CustomURLConnection.getProtocols(true).size());
        assertEquals(Arrays.asList("docs", "other"), sorted(CustomURLConnection.getProtocolHosts(true, "XRes")));
        // With no protocols given, no hosts are returned.
        assertTrue(CustomURLConnection.getProtocolHosts(true).isEmpty());

        // With true, lookups list only enabled protocols; with false, they list disabled ones too.
        CustomURLConnection.disable("xres");
        assertFalse(CustomURLConnection.isEnabled("xres"));
        assertEquals(Arrays.asList("yres"), CustomURLConnection.getProtocols(true));
        assertEquals(2, CustomURLConnection.getProtocols(false).size());
        assertTrue(CustomURLConnection.getProtocolHosts(true, "xres").isEmpty());
        assertEquals(2, CustomURLConnection.getProtocolHosts(false, "xres").size());
        assertRefused(url);
        CustomURLConnection.enable("xres");
        assertEquals("doc:dir/a.txt", read(url.openStream()));

        // The global switch overrides the per-protocol one: xres reports disabled even though it
        // was enabled again just before.
        CustomURLConnection.disable(null);
        assertFalse(CustomURLConnection.isEnabled("xres"));
        assertRefused(url);
        CustomURLConnection.enable(null);
        assertEquals("doc:dir/a.txt", read(url.openStream()));

        // Removing docs leaves other serving xres, while URLs for the docs host are refused.
        CustomURLConnection.unregisterCustomResourceProvider(docs);
        assertEquals(Arrays.asList("other"), CustomURLConnection.getProtocolHosts(false, "xres"));
        assertRefused(url);
        CustomURLConnection.unregisterAllProviders();
        assertTrue(CustomURLConnection.getProtocolHosts(false, "xres", "yres").isEmpty());
    }

    /**
     * Copies and sorts the hosts so the assertion does not depend on set order.
     */
    static java.util.List<String> sorted(Collection<String> c) {
        java.util.List<String> r = new java.util.ArrayList<String>(c);
        Collections.sort(r);
        return r;
    }

    @Test
    public void byteArrayUrlsServeRegisteredBytes() throws Exception {
        ByteArrayURLStreamHandler handler = ByteArrayURLConnection.getHandler();
        ByteArrayURLStreamHandlerFactory factory = ByteArrayURLStreamHandlerFactory.getInstance();
        // The handler is passed explicitly, so these URLs do not need a globally installed
        // factory.
        URL url = new URL(null, "mem:/data/a.bin", handler), second = new URL(null, "mem:/data/b.bin", handler);
        // The factory returns the handler for "mem" only while at least one URL is registered.
        assertNull(factory.createURLStreamHandler("mem"));
        handler.registerURL(url, "bytes".getBytes());
        handler.registerURL(second, "more".getBytes());
        assertSame(handler, factory.createURLStreamHandler("mem"));
        assertNull(factory.createURLStreamHandler("http"));
        assertEquals(2, handler.getURLs().size());

        // Swaps System.out for an autoflushing buffer to capture the trace; the finally block puts
        // the original back even if an assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setOut(new PrintStream(trace, true));
        try {
            URLConnection c = url.openConnection();
            c.connect();
            assertEquals("bytes", read(c.getInputStream()));
            assertSame(url, c.getURL());
            // Parsed with the same handler, the jar: form yields the same bytes and logs one more
            // getInputStream.
            assertEquals("bytes", read(new URL(null, "jar:mem:/data/a.bin!/", handler).openStream()));
        } finally {
            System.setOut(out);
        }
        String name = ByteArrayURLConnection.class.getName();
        // Each traced call prints the class name and method, and splitting on whitespace gives the
        // calls in order.
        assertEquals(Arrays.asList(name + ".connect", name + ".getInputStream", name + ".getURL", name + ".getInputStream"), Arrays.asList(trace.toString().trim().split("\\s+")));

        // After removing a URL, including a second time, the factory keeps returning the handler
        // until the last URL is gone.
        handler.unregisterURL(url);
        assertNotNull(factory.createURLStreamHandler("mem"));
        handler.unregisterURL(url);
        handler.unregisterURL(second);
        assertNull(factory.createURLStreamHandler("mem"));
        assertTrue(handler.getURLs().isEmpty());
        // For an unregistered URL, openConnection returns null instead of throwing.
        assertNull(url.openConnection());
    }
}
