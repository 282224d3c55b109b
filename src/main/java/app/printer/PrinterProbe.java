package app.printer;

import app.webview.AppContext;

import java.util.concurrent.Callable;

/** Probes a host on the IPP port (kind 0) or the raw printing port. */
public final class PrinterProbe implements Callable {
    /**
     * 0 probes port 631; any other value probes 9100.
     */
    public final int kind;
    public final AppContext owner;
    public final String host;

    public PrinterProbe(AppContext owner, String host, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.host = host;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.kind) {
            case 0:
                // host is passed as the host to probe.
                return AppContext.probe(this.owner, this.host, 631);
            default:
                return AppContext.probe(this.owner, this.host, 9100);
        }
    }
}
