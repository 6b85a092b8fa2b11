package stubs.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Stands in for Android's LocalServerSocket over a socket bound by ShadowLocalSocket (Java UNIX-domain channels). */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    ServerSocketChannel server;

    @Implementation
    protected void __constructor__(FileDescriptor descriptor) throws IOException {
        // Only descriptors from ShadowLocalSocket.bind are accepted here, unlike Android, which
        // takes any bound socket's descriptor.
        server = descriptor == null ? null : ShadowLocalSocket.BOUND.get(descriptor);
        if (server == null) {
            throw new IOException("not a bound local socket");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ShadowLocalSocket shadow = Shadow.extract(socket);
        shadow.channel = server.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
