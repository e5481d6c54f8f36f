/*
 * Serves fixed clip bytes over HTTP for the cache tests. One handler picks the status, content
 * type and body from the request path, and each request runs on a pool thread so a held response
 * blocks no other request. The test and the handler share the release latch, and close counts it
 * down before stopping so no handler stays waiting.
 */
package net.priretro.Queenringtones;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A clip server on 127.0.0.1 and a free port: /clip.wav is a clip, /page.wav an HTML page,
 * /held.wav a clip whose second half waits for {@link #release}; anything else is 404.
 */
final class ClipServer implements AutoCloseable {
    /**
     * Filled with (byte) i, so the bytes repeat a 256-value cycle. It is static, and each
     * construction refills it with the same contents.
     */
    static final byte[] CLIP = new byte[40000];
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    ClipServer() throws IOException {
        for (int i = 0; i < CLIP.length; i++)
            CLIP[i] = (byte) i;
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean clip = path.equals("/clip.wav") || path.equals("/held.wav");
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.wav") ? "text/html" : "audio/wav");
            // A length of -1 sends no body, so page.wav is an empty 200 and unknown paths an empty
            // 404. Clips declare their full 40000 bytes up front.
            exchange.sendResponseHeaders(clip || path.equals("/page.wav") ? 200 : 404, clip ? CLIP.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (clip) {
                    out.write(CLIP, 0, CLIP.length / 2);
                    out.flush();
                    if (path.equals("/held.wav"))
                        release.await(10, TimeUnit.SECONDS);
                    out.write(CLIP, CLIP.length / 2, CLIP.length - CLIP.length / 2);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
    }
}
