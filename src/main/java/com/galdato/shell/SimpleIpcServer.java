package com.galdato.shell;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * A request/response server on a local socket (a file such as /tmp/run/ipc__storage_manager).
 * A client sends "key=value" lines ("cmd" names the request) ended by an empty line, and gets the
 * answer back as "key=value" lines ("status" is "ok" or "op_failed") before the socket closes.
 * Requests queue up until the owner's thread serves them.
 */
public class SimpleIpcServer {
    public static final String KEY_CMD = "cmd";
    public static final String KEY_STATUS = "status";

    public static class Request {
        public String cmdName;
        public Properties params = new Properties();
        LocalSocket socket;
    }

    private final String tag;
    private final String socketPath;
    private final ArrayList<Request> requests = new ArrayList<>();
    private LocalServerSocket serverSocket;
    private LocalSocket boundSocket;
    private Thread acceptThread;
    private volatile boolean stopped;

    public SimpleIpcServer(String tag, String socketPath) {
        this.tag = tag;
        this.socketPath = socketPath;
    }

    protected void info(String fmt, Object... args) {
        Log.i(tag, String.format(fmt, args));
    }

    /** Opens the socket; when that fails, requests never arrive but the owner still runs. */
    public void start() {
        try {
            final FSFile f = new FSFile(socketPath);
            f.delete();
            FS.mkdirsRE(new java.io.File(socketPath).getParent());
            boundSocket = new LocalSocket(LocalSocket.SOCKET_STREAM);
            boundSocket.bind(new LocalSocketAddress(f.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            serverSocket = new LocalServerSocket(boundSocket.getFileDescriptor());
        } catch (Throwable e) {
            info("cannot listen on %s: %s", socketPath, e);
            return;
        }
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, tag);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() {
        stopped = true;
        try {
            if (serverSocket != null) serverSocket.close();
            if (boundSocket != null) boundSocket.close();
        } catch (Throwable e) {
            info("stop: %s", e);
        }
        new FSFile(socketPath).delete();
        synchronized (this) {
            for (Request r : requests) close(r);
            requests.clear();
            notifyAll();
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            LocalSocket s = null;
            try {
                s = serverSocket.accept();
                final Request r = new Request();
                r.socket = s;
                final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    final int eq = line.indexOf('=');
                    if (eq > 0) r.params.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                r.cmdName = r.params.getProperty(KEY_CMD, "");
                synchronized (this) {
                    requests.add(r);
                    notifyAll();
                }
            } catch (Throwable e) {
                if (!stopped) info("accept: %s", e);
                if (s == null) return;
                try {
                    s.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** Waits up to waitMs for a request when none is pending. */
    public synchronized void lookForNewRequests(int waitMs) {
        if (requests.isEmpty() && waitMs > 0) {
            try {
                wait(waitMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized int getNumRequests() {
        return requests.size();
    }

    public synchronized Request getRequest(int i) {
        return requests.get(i);
    }

    /** Sends the answer and drops the request. */
    public void finishRequest(Request req, Properties res) {
        synchronized (this) {
            requests.remove(req);
        }
        try {
            final StringBuilder sb = new StringBuilder();
            for (Map.Entry<Object, Object> e : res.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            final OutputStream out = req.socket.getOutputStream();
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Throwable e) {
            info("answer to '%s' failed: %s", req.cmdName, e);
        }
        close(req);
    }

    private static void close(Request r) {
        try {
            r.socket.close();
        } catch (Throwable e) {
        }
    }

    public Properties createOkResponse() {
        final Properties p = new Properties();
        p.setProperty(KEY_STATUS, "ok");
        return p;
    }

    public Properties createOpFailedResponse() {
        final Properties p = new Properties();
        p.setProperty(KEY_STATUS, "op_failed");
        return p;
    }
}
