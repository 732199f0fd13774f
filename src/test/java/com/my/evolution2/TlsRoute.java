/*
 * Stands between the JVM's connections to public hosts and a StandInServer. The constructor makes
 * a TLS context from a fresh self-signed key, starts an accept loop on a loopback port, and
 * installs a ProxySelector and a default HTTPS socket factory. Each accepted connection gets its
 * own daemon thread in tunnel, which relays bytes both ways until either side ends. close puts
 * back what was found at construction and closes the listening socket, which ends the accept loop.
 */
package com.my.evolution2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: routes the JVM's HTTP and HTTPS connections for public hosts to a StandInServer. A proxy on loopback
 * passes plain HTTP on as it comes, and answers CONNECT by ending TLS itself with a certificate that keytool makes for
 * the given hosts, then passes the plain HTTP inside on. HttpsURLConnection trusts that certificate while routed.
 */
public class TlsRoute implements AutoCloseable {
    /**
     * Protects both the PKCS12 store and its key; the same value goes to keytool and to the Java
     * loaders, so they must stay equal.
     */
    private static final char[] PASSWORD = "standin".toCharArray();

    private final InetSocketAddress target;
    private final ServerSocket proxy;
    private final SSLContext tls;
    /**
     * Field initialisers run before the constructor body, so these capture the defaults from
     * before this route replaced them. Closing routes in reverse order of creation restores each
     * layer.
     */
    private final ProxySelector previousSelector = ProxySelector.getDefault();
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    public TlsRoute(StandInServer server, String... hosts) throws Exception {
        target = server.server.getAddress();
        tls = context(hosts);
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                }
            } catch (IOException closed) {
                // the route is closed
            }
        });
        final Proxy route = new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Loopback stays direct, so traffic to the StandInServer and to this proxy is not
                // routed back into the proxy.
                boolean loopback = "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost());
                return Collections.singletonList(loopback ? Proxy.NO_PROXY : route);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    private static SSLContext context(String... hosts) throws Exception {
        File store = File.createTempFile("standin", ".p12");
        // The temp file only reserves a name; deleting it lets keytool create the store itself.
        store.delete();
        store.deleteOnExit();
        StringBuilder names = new StringBuilder();
        // For hosts a and b this builds SAN=dns:a,dns:b. hosts[0] also becomes the CN, so at least
        // one host is needed.
        for (String host : hosts) names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + hosts[0],
                "-ext", names.toString(), "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        // The same store serves as key and trust source, so this context both presents the
        // generated certificate and accepts it.
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private void tunnel(Socket client) {
        try (Socket server = new Socket(target.getAddress(), target.getPort())) {
            InputStream in = client.getInputStream();
            byte[] head = readHead(in);
            Socket plain = client;
            // A CONNECT head is answered here and not forwarded. Any other head has already been
            // consumed from the client, so it is written to the server before the rest is copied.
            if (new String(head, StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // The final true makes closing the TLS socket close the client socket under it;
                // server mode makes this side answer the handshake.
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, "localhost", client.getPort(), true);
                secure.setUseClientMode(false);
                plain = secure;
            } else {
                server.getOutputStream().write(head);
            }
            // when either side ends, both are closed
            final Socket back = plain;
            daemon(() -> {
                copy(server, back);
            });
            copy(plain, server);
        } catch (Exception e) {
            // the client or the server went away: the client must not wait for an answer that can't come
            try {
                client.close();
            } catch (IOException closed) {
                // closed
            }
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    /** The request line and headers, up to the blank line. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, matched = 0;
        while (matched < 4 && (b = in.read()) >= 0) {
            head.write(b);
            // matched counts how much of CR LF CR LF has been seen: an expected byte advances it,
            // a stray CR restarts it at 1, and anything else resets it to 0. So CR CR LF CR LF
            // reaches 4 on the fifth byte. At end of stream the head read so far is returned.
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toByteArray();
    }

    private static void copy(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            // Flushing after each chunk passes small messages such as TLS records on without
            // waiting for more data; end of stream stops the copy.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // closed
        }
        try {
            // The opposite copy's blocked read then fails on its closed socket, so that copy ends
            // too.
            from.close();
            to.close();
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(previousSelector);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        proxy.close();
    }
}
