package app.webview;

import app.printer.IppClient;
import app.printer.IppResponse;

import java.util.concurrent.Callable;

/** Reads the IPP printer attributes of a host for the network printer scan (kind 2); null when it is no IPP printer. */
public final class ProbeCallable implements Callable<IppResponse> {
    public final int kind;
    public final String host;

    public ProbeCallable(int kind, String host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final IppResponse call() {
        return new IppClient(this.host, 5000).findPrinter();
    }
}
