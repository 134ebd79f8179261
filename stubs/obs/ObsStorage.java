/*
 * Stand-in for OBS storage, which can't be had here: an HTTP server on 127.0.0.1 (port from the
 * setting rong.obs.port, else a free one) that keeps each PUT body as a file under a folder, at
 * the request's path. The object is the path after its first segment; a request whose
 * Authorization is not what NativeObject.sign gives is refused with 403.
 */
package obs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.rong.imlib.NativeObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ObsStorage implements AutoCloseable {
    private final File folder;
    private final HttpServer server;

    public ObsStorage(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("rong.obs.port", 0)), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** @return http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String expected = NativeObject.sign(exchange.getRequestMethod(),
                exchange.getRequestHeaders().getFirst("x-obs-date"),
                exchange.getRequestHeaders().getFirst("x-obs-content-sha256"),
                path.substring(path.indexOf('/', 1) + 1));
        int status;
        if (expected == null || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 403;
        } else {
            File file = new File(folder, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            System.out.println("OBS stand-in: PUT " + exchange.getRequestURI() + " kept as " + file);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
