/*
 * Sends a raw byte payload to host and port over a socket the caller supplies, then waits briefly
 * for the printer to close its end. invoke connects with a 5-second timeout, writes and flushes
 * the payload, half-closes the output and reads until end of stream under a 2-second read timeout.
 */
package app.printer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RawSocketSender implements Function0 {
    public final String host;
    public final int port;
    public final Socket socket;
    public final byte[] payload;

    public RawSocketSender(Socket socket, String host, int port, byte[] payload) {
        this.socket = socket;
        this.host = host;
        this.port = port;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        try {
            int read;
            Socket socket = this.socket;
            socket.connect(new InetSocketAddress(this.host, this.port), 5000);
            socket.getOutputStream().write(this.payload);
            socket.getOutputStream().flush();
            // Half-closing tells the printer no more data follows while its side can still be
            // read.
            socket.shutdownOutput();
            // Applies only to the reads below; without it a printer that keeps its side open would
            // block the drain indefinitely.
            socket.setSoTimeout(2000);
            try {
                InputStream inputStream = socket.getInputStream();
                byte[] buffer = new byte[256];
                // Drain until the printer closes its side.
                do {
                    read = inputStream.read(buffer);
                } while (read >= 0);
                return Unit.INSTANCE;
            } catch (IOException e) {
                // A read timeout or read error after sending is only logged, and the int from
                // Log.i is returned instead of Unit.
                return Log.i("DocumentPrinter", "" + this.host + ":" + this.port + " did not close its side after the data: " + e.getMessage());
            }
        } catch (Throwable thrown) {
            // Connect and write failures leave unwrapped; the socket itself is not closed here.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
