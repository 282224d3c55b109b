// Stands in for a network receipt printer on a raw TCP port (JetDirect / "port 9100"): it accepts connections,
// reads each one to the end as one job, keeps the job's bytes and closes the connection, as such a printer does.
package app.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class RawPrinter implements Closeable {
    private final ServerSocket server;
    private final LinkedBlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();

    private RawPrinter(ServerSocket server) {
        this.server = server;
        Thread accept = new Thread(this::serve, "raw-printer-" + server.getLocalPort());
        accept.setDaemon(true);
        accept.start();
    }

    /** Listens on host:port (port 0 picks a free one). */
    public static RawPrinter start(String host, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        return new RawPrinter(server);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The next job's bytes (a connection that sent nothing is no job), waiting up to the timeout; null if none came. */
    public byte[] nextJob(long timeoutMillis) throws InterruptedException {
        return jobs.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread reader = new Thread(() -> read(client), "raw-printer-job");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket client) {
        try (Socket socket = client; InputStream in = socket.getInputStream()) {
            socket.setSoTimeout(30_000);
            ByteArrayOutputStream job = new ByteArrayOutputStream();
            in.transferTo(job);
            if (job.size() > 0) jobs.add(job.toByteArray());
        } catch (IOException e) {
            // A connection that breaks off is no job.
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
