/*
 * Stand-in for the download server, which is outside this program: a local HTTP server over one
 * folder. GET sends a file whole or the part that a Range asks for (206 with Content-Range, the
 * end clamped to the file), HEAD sends the headers alone, every reply says Accept-Ranges: bytes
 * (with acceptRanges off, Range is ignored and not offered), and a missing file gets 404. A path in redirects gets a 302 to its location, gate (when set)
 * holds every request until it opens, delayMillis slows each 8 KiB it sends; bytesSent counts what it
 * wrote (a client that hangs up early may leave part of it unread) and ranges lists each ranged
 * GET as "path bytes=start-end".
 */
package com.solvoza.mod.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class FileServer {
    public final HttpServer server;
    public final File root;
    public volatile int delayMillis;
    public volatile boolean acceptRanges = true;
    public final AtomicLong bytesSent = new AtomicLong();
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    public final Map<String, String> redirects = new ConcurrentHashMap<>();
    public volatile CountDownLatch gate;

    public FileServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        CountDownLatch latch = gate;
        String location = redirects.get(exchange.getRequestURI().getPath());
        try {
            if (latch != null) {
                latch.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String asked = exchange.getRequestHeaders().getFirst("Range");
        String range = acceptRanges ? asked : null;
        if (acceptRanges) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        }
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", 2);
            start = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                end = Math.min(Long.parseLong(bounds[1]), length - 1);
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        if (asked != null) {
            ranges.add(exchange.getRequestURI().getPath() + " " + asked);
        }
        exchange.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                if (delayMillis > 0) {
                    Thread.sleep(delayMillis);
                }
                out.write(buffer, 0, read);
                bytesSent.addAndGet(read);
                count -= read;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
