package stubs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Points the app at ServidorProva: once installed, https://anything.example/path?query opens
 * http://127.0.0.1:port/path?query. Other https hosts go to the JDK's own handler; other
 * protocols are left alone.
 *
 * The port is kept in a system property, not a static field, because a JVM has only one URL
 * factory while Robolectric may load this class again in each sandbox class loader.
 */
public class RedireccioUrl implements URLStreamHandlerFactory {

    public static final String PROPIETAT_PORT = "stubs.servidorProva.port";
    private static final String PROPIETAT_INSTALLADA = "stubs.redireccioUrl.installada";

    /** Made before the factory is set, so it keeps the JDK's https handler. */
    private final URL httpsJdk;

    private RedireccioUrl() throws MalformedURLException {
        httpsJdk = new URL("https://localhost/");
    }

    /** Sets the port and installs the factory if this JVM has none yet; safe to call again. */
    public static void instala(int port) {
        setPort(port);
        synchronized (System.class) {
            if (System.getProperty(PROPIETAT_INSTALLADA) != null) return;
            try {
                URL.setURLStreamHandlerFactory(new RedireccioUrl());
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(PROPIETAT_INSTALLADA, "1");
        }
    }

    public static void setPort(int port) {
        System.setProperty(PROPIETAT_PORT, String.valueOf(port));
    }

    public static int getPort() {
        return Integer.parseInt(System.getProperty(PROPIETAT_PORT, "-1"));
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equalsIgnoreCase(protocol)) return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!u.getHost().toLowerCase().endsWith(".example")) {
                    return new URL(httpsJdk, u.toExternalForm()).openConnection();
                }
                int port = getPort();
                if (port <= 0) throw new IOException("ServidorProva: cap port posat (RedireccioUrl.instala)");
                return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
            }
        };
    }
}
