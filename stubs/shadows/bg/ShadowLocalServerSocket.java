// Stand-in for android.net.LocalServerSocket over a socket that ShadowLocalSocket bound (this
// machine's Unix domain socket): accept waits for the next client and hands back its connection.
package shadows.bg;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel server;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        server = ShadowLocalSocket.listeningOn(fd);
        if (server == null) {
            throw new IOException("no bound socket for this descriptor");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        return ShadowLocalSocket.accepted(server.accept());
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
