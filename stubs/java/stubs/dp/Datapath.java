package stubs.dp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native datapath (libdp.so / dp) that DpLauncher starts and RttServiceConnection,
 * NetChangeReceiver and PrefsUtil.runDpCommand control with "-D command". Run as a process (stubs/host puts a
 * launcher named libdp.so in the app's nativeLibraryDir). The daemon ("-p filesDir -m mtu -r dns,...") connects to
 * filesDir/mgmtsocket, sends the tun configuration (its DNS relay at 10.255.0.1) and ENABLE (AgentMessageType, one
 * JSON object a line), then a traffic sample every second. It obeys quit, dnsRelay= (the relay's upstream servers),
 * mtu=, get_ltt_tunnels, get_dns_proxy_table, get_ltt_diagnose and the capture switches (set_dp_pcap/1|0,
 * set_appex_pcapEnable/engine=0 1|0: filesDir/dp.pcap, engine.pcap) on dir/dp.ctl, where a "-D command" run passes them on.
 * No traffic passes here: the byte counts are those it exchanges with the app.
 */
public class Datapath {

    final SocketChannel app;
    final Path control;
    final Path files;
    final Map<String, OutputStream> captures = new HashMap<>();
    String dns;
    String mtu;
    long tx;
    long rx;
    long txPackets;
    long rxPackets;

    Datapath(SocketChannel app, Path control, Path files, String dns, String mtu) {
        this.app = app;
        this.control = control;
        this.files = files;
        this.dns = dns;
        this.mtu = mtu;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            opts.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "");
        }
        Path control = Path.of(System.getProperty("dp.dir", "."), "dp.ctl");
        if (opts.containsKey("-D")) {
            System.exit(command(control, opts.get("-D")));
        }
        Path socket = Path.of(opts.get("-p"), "mgmtsocket").toRealPath();
        SocketChannel app = SocketChannel.open(UnixDomainSocketAddress.of(socket));
        new Datapath(app, control, Path.of(opts.get("-p")), opts.getOrDefault("-r", ""), opts.getOrDefault("-m", "0")).serve();
    }

    // passes one command to the running daemon; its reply is the exit code and the output
    static int command(Path control, String command) {
        try (SocketChannel daemon = SocketChannel.open(UnixDomainSocketAddress.of(control))) {
            daemon.write(StandardCharsets.UTF_8.encode(command + "\n"));
            String reply = new String(Channels.newInputStream(daemon).readAllBytes(), StandardCharsets.UTF_8);
            System.out.print(reply.substring(1));
            return reply.charAt(0) - '0';
        } catch (IOException e) {
            System.err.println("dp is not running: " + e.getMessage());
            return 1;
        }
    }

    void serve() throws Exception {
        Files.deleteIfExists(control);
        ServerSocketChannel commands = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        commands.bind(UnixDomainSocketAddress.of(control));
        send("{\"type\":6,\"list\":[\"10.255.0.2/32\"]}");
        send("{\"type\":2,\"list\":[\"0.0.0.0/0\"]}");
        send("{\"type\":7,\"list\":[\"10.255.0.1\"]}");
        send("{\"type\":0,\"mtu\":" + mtu + "}");
        start(this::readApp);
        start(this::sample);
        while (true) {
            try (SocketChannel client = commands.accept()) {
                String command = new BufferedReader(new InputStreamReader(Channels.newInputStream(client))).readLine();
                String reply;
                try {
                    reply = obey(command);
                } catch (RuntimeException e) {
                    reply = "1" + e + "\n";
                }
                client.write(StandardCharsets.UTF_8.encode(reply));
                if ("quit".equals(command)) {
                    exit();
                }
            }
        }
    }

    synchronized String obey(String command) throws IOException {
        if ("quit".equals(command)) {
            return "0";
        } else if (command.startsWith("dnsRelay=")) {
            dns = command.substring("dnsRelay=".length());
            return "0";
        } else if (command.startsWith("mtu=")) {
            mtu = String.valueOf(Integer.parseInt(command.substring("mtu=".length())));
        } else if ("get_ltt_tunnels".equals(command)) {
            return "0Tunnel(txbytes/rxbytes/txpkts/rxpkts): " + tx + "/" + rx + "/" + txPackets + "/" + rxPackets + "\n";
        } else if ("get_dns_proxy_table".equals(command)) {
            return "0" + dns + "\n";
        } else if ("get_ltt_diagnose".equals(command)) {
            return "0dnsRelay=" + dns + " mtu=" + mtu + " tx=" + tx + " rx=" + rx + " captures=" + captures.keySet() + "\n";
        } else if (command.matches("set_(dp_pcap/|appex_pcapEnable/engine=0 )[01]")) {
            capture(command.startsWith("set_dp") ? "dp" : "engine", command.endsWith("1"));
            return "0";
        } else {
            return "1unknown command: " + command + "\n";
        }
        send("{\"type\":0,\"mtu\":" + mtu + "}");
        return "0";
    }

    // a capture (pcap, link type USER0) of the lines exchanged with the app
    void capture(String name, boolean on) throws IOException {
        OutputStream out = captures.remove(name);
        if (out != null) out.close();
        if (on) {
            out = Files.newOutputStream(files.resolve(name + ".pcap"));
            out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(0xa1b2c3d4).putShort((short) 2)
                    .putShort((short) 4).putLong(0).putInt(65535).putInt(147).array());
            captures.put(name, out);
        }
    }

    void record(byte[] line) throws IOException {
        long now = System.currentTimeMillis();
        for (OutputStream out : captures.values()) {
            out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (now / 1000))
                    .putInt((int) (now % 1000 * 1000)).putInt(line.length).putInt(line.length).array());
            out.write(line);
        }
    }

    synchronized void send(String line) throws IOException {
        record((line + "\n").getBytes(StandardCharsets.UTF_8));
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(line + "\n");
        tx += bytes.remaining();
        txPackets++;
        while (bytes.hasRemaining()) {
            app.write(bytes);
        }
    }

    // the app's answers (the tun hand-over); dp ends with the app
    void readApp() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(app)));
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (this) {
                    record((line + "\n").getBytes(StandardCharsets.UTF_8));
                    rx += line.length() + 1;
                    rxPackets++;
                }
            }
        } catch (IOException ignored) {
        }
        exit();
    }

    void sample() {
        try {
            while (true) {
                Thread.sleep(1000);
                synchronized (this) {
                    send("{\"status\":0,\"txbytes\":" + tx + ",\"rxbytes\":" + rx + "}");
                }
            }
        } catch (IOException | InterruptedException e) {
            exit();
        }
    }

    void exit() {
        try {
            Files.deleteIfExists(control);
        } catch (IOException ignored) {
        }
        System.exit(0);
    }

    static void start(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
}
