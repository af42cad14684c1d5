/*
 * Serves URLs whose protocol and host map to registered resource providers, reading the resource
 * as the provider's stream for the URL path. registerCustomResourceProvider fills a static table
 * from lower-cased protocol to a ProtocolHandlers entry mapping host to provider, and enable
 * installs CustomURLStreamHandlerFactory as the JVM-wide URL handler factory. The factory and
 * CustomURLStreamHandler check the global enabled flag and the protocol's own flag before creating
 * a CustomURLConnection, which looks up its provider by host when constructed. All of this state
 * is static and shared by every caller.
 */
package com.minolio.xreflector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomURLConnection extends URLConnection {

    static private CustomURLStreamHandlerFactory factory;

    /**
     * Global switch checked by the factory, the handler and isEnabled; per-protocol flags matter
     * only while it is true.
     */
    static private boolean enabled = false;
    static private boolean registered = false;

    /**
     * Keys are lower-cased protocols; entries are created on registration and never removed.
     */
    static private final Map<String, ProtocolHandlers> handlers = Collections.synchronizedMap(new HashMap<String, ProtocolHandlers>());
    /**
     * Registered providers in registration order, compared with equals to avoid duplicates.
     */
    static private final List<CustomResourceProvider> providers = Collections.synchronizedList(new ArrayList<CustomResourceProvider>());

    CustomResourceProvider provider;
    String path;

    public CustomURLConnection(URL url) {
        super(url);
        try {
            path = url.getPath().startsWith("/") ? url.getPath().substring(1) : url.getPath();
            // With no entry for the protocol or no provider for the host, provider stays null and
            // getInputStream fails.
            ProtocolHandlers ph = handlers.get(url.getProtocol().toLowerCase());
            if (ph != null) {
                provider = ph.providers.get(url.getHost());
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Nothing is opened here; the resource is fetched only in getInputStream.
     */
    @Override
    public void connect() throws IOException {
    }

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream is = provider != null ? provider.getInputStreamForName(path) : null;
        if (is == null) {
            // A missing provider and a provider returning null are both reported as
            // FileNotFoundException.
            throw new FileNotFoundException(url.toString());
        }
        return is;
    }

    static public interface CustomResourceProvider {

        public Collection<String> getProtocols();

        public String getHost();

        public InputStream getInputStreamForName(String name);
    }

    /**
     * The factory can be installed once per JVM; when URL.setURLStreamHandlerFactory throws
     * because one is already set, the error is caught and the switch is still turned on, with
     * registered left false. A non-null protocol is enabled only if it has already been
     * registered.
     */
    static public void enable(String protocol) {
        if (!enabled) {
            try {
                if (factory == null) {
                    factory = new CustomURLStreamHandlerFactory();
                }
                URL.setURLStreamHandlerFactory(factory);
                enabled = true;
                registered = true;
            } catch (Throwable th) {
                enabled = true;
                registered = false;
            }
        }
        if (enabled && protocol != null) {
            protocol = protocol.toLowerCase();
            ProtocolHandlers ph = handlers.get(protocol);
            if (ph != null) {
                ph.enabled = true;
            }
        }
    }

    /**
     * A null protocol asks about the global switch; an unregistered protocol reports false.
     */
    static public boolean isEnabled(String protocol) {
        if (!enabled) {
            return false;
        }
        if (protocol != null) {
            ProtocolHandlers ph = handlers.get(protocol.toLowerCase());
            if (ph != null) {
                return ph.enabled;
            }
            return false;
        } else {
            return enabled;
        }
    }

    /**
     * A null protocol turns off the global switch and leaves protocol flags alone; otherwise only
     * that protocol's flag is cleared.
     */
    static public void disable(String protocol) {
        if (protocol == null) {
            enabled = false;
        }
        if (protocol != null) {
            ProtocolHandlers ph = handlers.get(protocol.toLowerCase());
            if (ph != null) {
                ph.enabled = false;
            }
        }
    }

    static public void unregisterAllProviders() {
        // The list is copied under its lock so unregistering while iterating cannot fail.
        synchronized (providers) {
            CustomResourceProvider cps[] = providers.toArray(new CustomResourceProvider[providers.size()]);
            unregisterCustomResourceProvider(cps);
        }
    }

    /**
     * Per-protocol state: an enabled flag, true on creation, and the providers keyed by host.
     */
    static public class ProtocolHandlers {

        boolean enabled = true;
        Map<String, CustomResourceProvider> providers = Collections.synchronizedMap(new HashMap<String, CustomResourceProvider>());
    }

    static public class CustomURLStreamHandlerFactory implements URLStreamHandlerFactory {

        public CustomURLStreamHandlerFactory() {
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Returning null lets URL fall back to its built-in handler for the protocol.
            if (!enabled) {
                return null;
            }
            ProtocolHandlers ph = handlers.get(protocol.toLowerCase());
            if (ph != null && ph.enabled) {
                return new CustomURLStreamHandler();
            } else {
                return null;
            }
        }
    }

    static public class CustomURLStreamHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // Flags are checked again at each open, so disabling after a handler exists makes
            // opening fail with IOException.
            if (!enabled) {
                throw new IOException("Custom URL connections are disabled: " + u);
            } else {
                ProtocolHandlers ph = handlers.get(u.getProtocol().toLowerCase());
                if (ph != null) {
                    if (ph.enabled) {
                        return new CustomURLConnection(u);
                    } else {
                        throw new IOException("Custom URL connections for protocol '" + u.getProtocol() + "' are disabled: " + u);
                    }
                } else {
                    return null;
                }
            }
        }
    }

    static public Collection<String> getProtocols(boolean enabledOnly) {
        List<String> r = new ArrayList<String>();
        // The key sets are copied under their map's lock, so a concurrent registration cannot
        // break the iteration; the same holds in getProtocolHosts.
        for (String protocol : new ArrayList<String>(handlers.keySet())) {
            ProtocolHandlers ph = handlers.get(protocol);
            // Keeps enabled protocols when enabledOnly is true and every protocol when it is
            // false, since the condition then reads enabled or not enabled.
            if (ph.enabled || ph.enabled == enabledOnly) {
                r.add(protocol);
            }
        }
        return r;
    }

    static public Collection<String> getProtocolHosts(boolean enabledOnly, String... protocols) {
        List<String> r = new ArrayList<String>();
        // Protocols match case-insensitively, a host served under several requested protocols is
        // listed once, and no protocols gives an empty list.
        if (protocols != null && protocols.length != 0) {
            for (String protocol : new ArrayList<String>(handlers.keySet())) {
                for (String s : protocols) {
                    if (protocol.equalsIgnoreCase(s)) {
                        ProtocolHandlers ph = handlers.get(protocol);
                        if (ph.enabled || ph.enabled == enabledOnly) {
                            for (String host : new ArrayList<String>(ph.providers.keySet())) {
                                if (!r.contains(host)) {
                                    r.add(host);
                                }
                            }
                        }
                        break;
                    }
                }

            }
        }
        return r;
    }

    static public void registerCustomResourceProvider(CustomResourceProvider... customProviders) {
        for (CustomResourceProvider provider : customProviders) {
            // A provider already registered is skipped, so repeated calls do not duplicate it.
            if (provider != null && !providers.contains(provider)) {
                providers.add(provider);

                for (String protocol : provider.getProtocols()) {
                    ProtocolHandlers ph;
                    // Looked up and created under the map's lock, so two registrations of one new
                    // protocol share a single entry.
                    synchronized (handlers) {
                        ph = handlers.get(protocol.toLowerCase());
                        if (ph == null) {
                            ph = new ProtocolHandlers();
                            handlers.put(protocol.toLowerCase(), ph);
                        }
                    }
                    // A later provider for the same protocol and host replaces the earlier one in
                    // lookups.
                    ph.providers.put(provider.getHost(), provider);
                }

            }
        }
    }

    static public void unregisterCustomResourceProvider(CustomResourceProvider... customProviders) {
        for (CustomResourceProvider provider : customProviders) {
            if (provider != null && providers.contains(provider)) {
                providers.remove(provider);

                for (String protocol : provider.getProtocols()) {
                    ProtocolHandlers ph = handlers.get(protocol.toLowerCase());
                    // The host entry is removed only if it still points to this provider, so a
                    // provider that replaced it stays in place.
                    if (ph.providers.get(provider.getHost()) == provider) {
                        ph.providers.remove(provider.getHost());
                    }
                }

            }
        }
    }

}
