// Stand-in for android.net.LocalSocket's file-system namespace (Robolectric creates no local
// sockets: "socket not created"), over this machine's Unix domain sockets: bind makes the socket
// file and listens on it (ShadowLocalServerSocket takes it by the file descriptor handed on),
// and an accepted socket reads and writes its connection. A client of the box (the native core)
// connects to the socket file; address() gives the address to connect to.
package shadows.bg;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** sun_path holds 108 bytes, the terminating zero included. */
    private static final int MAX_PATH_BYTES = 107;

    private static final Map<FileDescriptor, ServerSocketChannel> listening =
            Collections.synchronizedMap(new WeakHashMap<FileDescriptor, ServerSocketChannel>());

    private ServerSocketChannel server;
    private FileDescriptor fd;
    private SocketChannel channel;

    /**
     * The address of a socket file. A path longer than a socket address holds is reached through a
     * short link to its folder in this machine's temporary folder.
     */
    public static UnixDomainSocketAddress address(String path) throws IOException {
        Path p = Paths.get(path).toAbsolutePath();
        if (p.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_PATH_BYTES) {
            return UnixDomainSocketAddress.of(p);
        }
        Path dir = p.getParent();
        Path link = Paths.get(System.getProperty("java.io.tmpdir"), "uds-" + Integer.toHexString(dir.toString().hashCode()));
        if (!Files.isSymbolicLink(link) || !Files.readSymbolicLink(link).equals(dir)) {
            // links left to folders that are gone go first
            try (DirectoryStream<Path> old = Files.newDirectoryStream(link.getParent(), "uds-*")) {
                for (Path o : old) if (Files.isSymbolicLink(o) && !Files.exists(o)) Files.deleteIfExists(o);
            }
            Files.deleteIfExists(link);
            try {
                Files.createSymbolicLink(link, dir);
            } catch (FileAlreadyExistsException e) {
                // made at the same moment by another socket of the same folder
            }
        }
        return UnixDomainSocketAddress.of(link.resolve(p.getFileName()));
    }

    static ServerSocketChannel listeningOn(FileDescriptor fd) {
        return fd == null ? null : listening.get(fd);
    }

    static LocalSocket accepted(SocketChannel channel) {
        LocalSocket socket = new LocalSocket(LocalSocket.SOCKET_STREAM);
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel;
        return socket;
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only file-system sockets are known here: " + endpoint.getName());
        }
        if (server != null) {
            throw new IOException("already bound");
        }
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(address(endpoint.getName()));
        fd = new FileDescriptor();
        listening.put(fd, server);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (channel == null) throw new IOException("not connected");
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) throw new IOException("not connected");
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
        if (server != null) {
            listening.remove(fd);
            server.close();
        }
    }
}
