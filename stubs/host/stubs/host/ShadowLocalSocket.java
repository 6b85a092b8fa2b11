package stubs.host;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Android's filesystem-namespace LocalSocket (Robolectric has none) over Java's UNIX-domain channels:
 * bind (replacing the path, as Android does), the bound socket's descriptor for LocalServerSocket, and the streams
 * of an accepted connection. Descriptors passed with setFileDescriptorsForSend are not carried.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    static final Map<FileDescriptor, ServerSocketChannel> BOUND = new ConcurrentHashMap<>();
    ServerSocketChannel server;
    SocketChannel channel;
    FileDescriptor descriptor;

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        Path path = Path.of(address.getName());
        Files.deleteIfExists(path);
        // a UNIX socket path has at most 107 bytes: a longer one becomes a link to a short one
        Path socket = path.toString().length() < 100 ? path : Files.createTempDirectory("ls").resolve("s");
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        if (socket != path) {
            Files.createSymbolicLink(path, socket);
        }
        descriptor = new FileDescriptor();
        BOUND.put(descriptor, server);
    }

    @Implementation
    protected boolean isBound() {
        return server != null;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (descriptor != null) {
            BOUND.remove(descriptor);
        }
        if (server != null) {
            server.close();
        }
        if (channel != null) {
            channel.close();
        }
    }
}
