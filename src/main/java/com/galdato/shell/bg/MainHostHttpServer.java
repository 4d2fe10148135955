package com.galdato.shell.bg;

import android.content.Context;
import android.net.Uri;

import com.galdato.shell.DualBoardConfig;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * On the main board of a dual-board box, serves the main board's files to the ATV helper the way
 * the helper serves its own: "GET /get_file?path=/some/file" on the main host address. Only the
 * main host runs it, i.e. only while AtvManager runs.
 */
public class MainHostHttpServer {
    static final int PORT = 61786;

    private final Logger logger;
    private final ServerSocket serverSocket;

    private MainHostHttpServer(Logger logger, ServerSocket serverSocket) {
        this.logger = logger;
        this.serverSocket = serverSocket;
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "bg.main_host_http");
        t.setDaemon(true);
        t.start();
    }

    public static MainHostHttpServer createIfNeeded(Context context, Logger logger) {
        if (AtvManager.instance == null) return null;
        try {
            final String host = DualBoardConfig.loadMainHostConfig(DualBoardConfig.DEFAULT_MAIN_HOST);
            return new MainHostHttpServer(logger, new ServerSocket(PORT, 8, InetAddress.getByName(host)));
        } catch (IOException e) {
            logger.info("main host http server: %s", e);
            return null;
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket s = serverSocket.accept()) {
                handle(s);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) logger.info("main host http: %s", e);
            }
        }
    }

    private void handle(Socket s) throws IOException {
        final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        final String requestLine = in.readLine();
        final OutputStream out = s.getOutputStream();
        final String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        final Uri uri = parts.length >= 2 ? Uri.parse(parts[1]) : null;
        final String path = uri != null && "/get_file".equals(uri.getPath()) ? uri.getQueryParameter("path") : null;
        final FSFile f = path == null ? null : new FSFile(path);
        if (!"GET".equals(parts.length > 0 ? parts[0] : null) || f == null || !f.isFile()) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + f.length() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        try (InputStream is = FS.inputStream(f)) {
            final byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        }
        out.flush();
    }
}
