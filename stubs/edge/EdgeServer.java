/*
 * Stand-in for the DeviceSync edge servers, which can't be had here: an HTTPS server on
 * 127.0.0.1:443 for the hosts of BuildConfig.INSTALLER_MIRROR_HOSTS. The app's JVM finds those
 * names in stubs/hosts (-Djdk.net.hosts.file) and trusts the server's key, made by keytool in the
 * build, through -Djavax.net.ssl.trustStore, which this server reads as its key store.
 *
 * It serves the files of a folder (version.json, APKs) and /probe.bin, long enough for a probe.
 * A setting host=VALUE changes how a host answers: "slow:KBPS" sends at that many KB/s,
 * "error:CODE" answers with that HTTP status, "chunked" sends no Content-Length. It runs in a JVM
 * of its own, since the TLS of Robolectric's sandbox can't serve, until its standard input ends.
 */

package edge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class EdgeServer implements AutoCloseable {
    private static final int CHUNK = 8192;
    private static final int PROBE_BYTES = 320 * 1024;

    private static final Map<String, String> settings = new HashMap<>();
    private static File root;

    private final Process process;

    /** Starts the stand-in serving root, with the given host=VALUE settings, and waits until it listens. */
    public EdgeServer(File root, String... hostSettings) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                EdgeServer.class.getName(), root.getPath()));
        command.addAll(List.of(hostSettings));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() == null) {
            throw new IOException("the edge stand-in did not start");
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    public static void main(String[] args) throws Exception {
        root = new File(args[0]);
        for (int i = 1; i < args.length; i++) {
            settings.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", EdgeServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ready");
        while (System.in.read() != -1) {
            // Serves until the standard input ends.
        }
        System.exit(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String setting = settings.getOrDefault(exchange.getRequestHeaders().getFirst("Host").split(":")[0], "");
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        byte[] body = path.equals("/probe.bin") ? new byte[PROBE_BYTES]
                : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        if (setting.startsWith("error:") || body == null) {
            exchange.sendResponseHeaders(body == null ? 404 : Integer.parseInt(setting.substring(6)), -1);
            exchange.close();
            return;
        }
        int kbps = setting.startsWith("slow:") ? Integer.parseInt(setting.substring(5)) : 0;
        exchange.sendResponseHeaders(200, setting.equals("chunked") ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += CHUNK) {
                out.write(body, offset, Math.min(CHUNK, body.length - offset));
                if (kbps > 0) {
                    out.flush();
                    Thread.sleep(CHUNK * 1000L / (kbps * 1024L));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
