// Stand-in for the study app's real back end, which cannot be had here. A small HTTP server on the
// JDK's com.sun.net.httpserver with Gson that serves every call the app makes under /api/v1/
// (plus /app-assets/, /uploads/, /share/ and /h5/ on the same origin), computing each answer from
// study-data.json and what earlier calls stored, all in memory. Bound to 127.0.0.1 only.
//
// Settings (system properties, read at start): study.server.port (main only, default 3001),
// study.server.tokenTtlSeconds (access token lifetime, default 3600),
// study.server.refreshTtlSeconds (default 2592000), study.server.smsRetrySeconds (resend delay,
// default from the data file, 60). Issued SMS codes are logged to the "study-server" logger at
// INFO as "SMS code for <phone>: <code>"; that log stands in for the SMS gateway.
package com.zenleno.study.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StudyServer {

    public static final String LOGGER_NAME = "study-server";
    public static final int DEFAULT_PORT = 3001;

    private static final Logger LOG = Logger.getLogger(LOGGER_NAME);

    private final HttpServer server;
    private final ExecutorService executor;

    private StudyServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts a server on 127.0.0.1:{port} (0 picks a free port) with state freshly loaded from
     * study-data.json, so every server starts clean.
     */
    public static StudyServer start(int port) {
        try {
            StudyData data = StudyData.load();
            AuthStore auth = new AuthStore(
                    longSetting("study.server.tokenTtlSeconds", 3600),
                    longSetting("study.server.refreshTtlSeconds", 30L * 24 * 3600),
                    (int) longSetting("study.server.smsRetrySeconds", data.smsSetting("retryAfterSeconds", 60)),
                    data.smsSetting("codeTtlSeconds", 300),
                    data.smsSetting("maxAttempts", 5));
            ContentStore content = new ContentStore(data);

            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext(ApiHandler.PREFIX, new ApiHandler(data, auth, content));
            server.createContext("/", new WebHandler(data, content));
            AtomicInteger threadCount = new AtomicInteger();
            ExecutorService executor = Executors.newFixedThreadPool(8, runnable -> {
                Thread thread = new Thread(runnable, "study-server-" + threadCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.start();
            // The log is the SMS gateway: codes must reach handlers even if the root level is higher.
            if (LOG.getLevel() == null || LOG.getLevel().intValue() > Level.INFO.intValue()) {
                LOG.setLevel(Level.INFO);
            }
            StudyServer started = new StudyServer(server, executor);
            LOG.info("Study server listening on " + started.baseUrl());
            return started;
        } catch (IOException exception) {
            throw new UncheckedIOException("study server could not start on port " + port, exception);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The app's API_BASE_URL for this server, e.g. http://127.0.0.1:3001/api/v1/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + ApiHandler.PREFIX;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = (int) longSetting("study.server.port", DEFAULT_PORT);
        StudyServer server = start(port);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }, "study-server-shutdown"));
        stopped.await();
    }

    private static long longSetting(String name, long fallback) {
        String value = System.getProperty(name);
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("system property " + name + " must be a number: " + value);
        }
    }
}
