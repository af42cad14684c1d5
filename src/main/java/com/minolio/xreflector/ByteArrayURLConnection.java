/*
 * Serves byte arrays registered in memory as the content of URLs. ByteArrayURLStreamHandler keeps
 * one shared registry of URL-to-bytes entries and a count of registered URLs per protocol. The
 * factory supplies that handler only for protocols with registered URLs. The handler opens a
 * ByteArrayURLConnection for a registered URL or for its jar-root form, and the connection reads
 * the bytes from the same registry when its stream is requested.
 */
package com.minolio.xreflector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ByteArrayURLConnection extends URLConnectionPrinter
{
    public ByteArrayURLConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() throws IOException {
        // Does nothing beyond printing its class name; the bytes are looked up only when the
        // stream is requested.
        System.out.println(getClass().getName() + ".connect");
    }

    @Override
    public InputStream getInputStream() throws IOException {
        System.out.println(getClass().getName() + ".getInputStream");

        // Looks up the URL this connection was built for, which for a "jar:...!/" request is the
        // registered inner URL, so the whole registered array is served; with no entry the result
        // is null.
        byte[] data = ByteArrayURLStreamHandler.getInstance().urlData.get(url);
        return data != null ? new ByteArrayInputStream(data) : null;
    }

    public static ByteArrayURLStreamHandler  getHandler() {
        return ByteArrayURLStreamHandler.getInstance();
    }

    public static class ByteArrayURLStreamHandlerFactory implements URLStreamHandlerFactory
    {
        private static ByteArrayURLStreamHandlerFactory instance = new ByteArrayURLStreamHandlerFactory();
        private ByteArrayURLStreamHandlerFactory() {
        }

        public static ByteArrayURLStreamHandlerFactory getInstance() {
            return instance;
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Answers with the shared handler only for protocols that currently have registered
            // URLs; a null result leaves the protocol to the platform's default handlers.
            return protocol != null &&
                    ByteArrayURLStreamHandler.getInstance().protocols.containsKey(protocol) ?
                    ByteArrayURLStreamHandler.getInstance() :
                    null;
        }
    }

    public static class ByteArrayURLStreamHandler extends URLStreamHandler
    {
        private static ByteArrayURLStreamHandler instance = new ByteArrayURLStreamHandler();
        Map<URL, byte[]> urlData = new HashMap<>();
        /**
         * A one-element array serves as a mutable counter, so it can be incremented in place
         * without being put back.
         */
        Map<String, int[]> protocols = new HashMap<>();

        public static ByteArrayURLStreamHandler getInstance() {
            return instance;
        }

        private ByteArrayURLStreamHandler() {
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException
        {
            // A registered URL opens directly; otherwise each registered URL is tried wrapped as a
            // jar root, so with "x:/lib.jar" registered a request for "jar:x:/lib.jar!/" opens a
            // connection on "x:/lib.jar", while "jar:x:/lib.jar!/a/B.class" matches nothing.
            if(u != null && urlData.containsKey(u)) {
                return new ByteArrayURLConnection(u);
            } else {
                for(URL url : urlData.keySet()) {
                    if(u.toString().equals("jar:" + url.toString() + "!/")) {
                        return new ByteArrayURLConnection(url);
                    }
                }

                return null;
            }
        }

        /**
         * Each URL not yet registered adds one to the protocol's count; registering a URL again
         * only replaces its bytes. A null URL is ignored.
         */
        public void registerURL(URL url, byte[] data) {
            if(url != null) {
                boolean added = !urlData.containsKey(url);
                urlData.put(url, data);

                int[] count = protocols.get(url.getProtocol());
                if(count == null) {
                    protocols.put(url.getProtocol(), new int[] { 1 });
                } else if(added) {
                    count[0]++;
                }
            }
        }

        public void unregisterURL(URL url) {
            // Only a registered URL changes anything, so each URL decrements its protocol's count
            // once.
            if(url != null && urlData.containsKey(url)) {
                urlData.remove(url);

                int[] count = protocols.get(url.getProtocol());
                if(count != null) {
                    count[0]--;
                    // Dropping the protocol makes the factory stop supplying this handler for it.
                    if(count[0] == 0) {
                        protocols.remove(url.getProtocol());
                    }
                }
            }
        }

        public Collection<URL> getURLs() {
            // A live view backed by the registry rather than a copy, so it reflects later
            // registrations.
            return urlData.keySet();
        }
    }
}
