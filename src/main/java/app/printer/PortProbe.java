package app.printer;

import app.webview.AppContext;

import java.util.concurrent.Callable;

/** The network scan's name for {@link PrinterProbe}: probes a host on port 631 (kind 0) or 9100. */
public final class PortProbe implements Callable {
    public final PrinterProbe probe;

    public PortProbe(AppContext owner, String host, int kind) {
        this.probe = new PrinterProbe(owner, host, kind);
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        return this.probe.call();
    }
}
