package com.fennotra.react.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Runs the backend stand-in (stubs/backend/backend.py) on a loopback port for the whole test run.
 * The app builds its Retrofit services once per process, so the URL stays the same; stop() and
 * start() keep the port and the token secret, as a backend that went down and came back.
 */
public final class Backend {

    private static Process process;
    private static int port;

    private Backend() {
    }

    /** The running stand-in's base URL, starting it on first use. */
    public static synchronized String url() {
        if (process == null || !process.isAlive()) {
            start();
        }
        return "http://127.0.0.1:" + port + "/";
    }

    public static synchronized void start() {
        try {
            if (port == 0) {
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
            }
            ProcessBuilder builder = new ProcessBuilder("python3", new File("stubs/backend/backend.py").getAbsolutePath(), String.valueOf(port));
            builder.environment().put("BACKEND_SECRET", "test-run-secret");
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            process = builder.start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) {
                throw new IllegalStateException("backend stand-in did not start");
            }
            Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }
}
