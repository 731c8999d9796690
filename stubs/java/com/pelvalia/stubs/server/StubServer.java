/*
 * Stand-in: replaces the SDK's server (dev.example), the hosts its POI actions call and its
 * analytics host (stats.example), which can't be had here. Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The replacement server on 127.0.0.1 port 80 (stubs/hosts points the SDK's host names here),
 * serving from the data folder stubs/data. Start it with main(), or from a test or the example
 * with ensureRunning().
 */
public final class StubServer {
    public static final int PORT = 80;

    private static HttpServer server;

    private StubServer() {
    }

    /** Runs the server until the process ends; the optional argument is the data folder. */
    public static void main(String[] args) throws IOException {
        File dataFolder = args.length > 0 ? new File(args[0]) : findData();
        UploadStore store = new UploadStore();
        HttpServer http;
        try {
            http = create(dataFolder, store, true);
        } catch (BindException e) {
            System.err.println("Port " + PORT + " of 127.0.0.1 is already served by another process (or needs root): " + e.getMessage());
            System.exit(1);
            return;
        }
        http.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT + "/ serving " + dataFolder);
    }

    /**
     * Makes sure the server answers on port 80: starts it once per JVM in daemon threads, or does
     * nothing when another process already serves the port. Under Robolectric the call is handed
     * to the class as the system class loader loads it, so every sandbox shares one server that
     * runs uninstrumented (with the real clock).
     *
     * @return true if this JVM serves the port, false if another process does
     */
    public static boolean ensureRunning() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StubServer.class.getClassLoader() != system) {
            try {
                Class<?> shared = system.loadClass(StubServer.class.getName());
                if (shared != StubServer.class) {
                    return (Boolean) shared.getMethod("ensureRunning").invoke(null);
                }
            } catch (ReflectiveOperationException e) {
                // Not on the system class path: start it from this class loader.
            }
        }
        return startOnce();
    }

    private static synchronized boolean startOnce() {
        if (server != null) {
            return true;
        }
        try {
            HttpServer http = create(null, new UploadStore(), false);
            // The dispatcher thread takes the daemon flag of the thread that starts it.
            Thread starter = new Thread(new Starter(http), "stub-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = http;
            return true;
        } catch (BindException e) {
            return false;
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server could not start", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Binds the port first, so a port served by another process is found before any data is read. */
    private static HttpServer create(File dataFolder, UploadStore store, boolean verbose) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        try {
            http.createContext("/", new Router(new StubData(dataFolder == null ? findData() : dataFolder), store, verbose));
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
        http.setExecutor(Executors.newFixedThreadPool(8, new DaemonThreads()));
        return http;
    }

    /**
     * The data folder: the system property stubs.data, else stubs/data in the working folder, the
     * folder this class was loaded from, or one of their parents.
     */
    static File findData() throws IOException {
        String property = System.getProperty("stubs.data");
        if (property != null) {
            return new File(property);
        }
        File[] starts = {new File("").getAbsoluteFile(), null};
        try {
            starts[1] = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            // Only the working folder is searched then.
        }
        for (File dir : starts) {
            for (; dir != null; dir = dir.getParentFile()) {
                File candidate = new File(dir, "stubs/data");
                if (new File(candidate, "settings.json").isFile()) {
                    return candidate;
                }
            }
        }
        throw new IOException("stubs/data not found from " + new File("").getAbsolutePath());
    }

    /** Starts the server on the thread it runs on. */
    static final class Starter implements Runnable {
        private final HttpServer http;

        Starter(HttpServer http) {
            this.http = http;
        }

        @Override
        public void run() {
            http.start();
        }
    }

    /** Makes the request threads daemons, so they never keep a test JVM alive. */
    static final class DaemonThreads implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }
    }
}
