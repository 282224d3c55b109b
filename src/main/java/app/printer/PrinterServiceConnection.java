package app.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CancellableContinuation;

import recieptservice.com.recieptservice.PrinterInterface;

/** Hands the bound printer service to the driver and resumes the waiting continuation. */
public final class PrinterServiceConnection implements ServiceConnection {

    public final PrinterDriver driver;

    public final CancellableContinuation continuation;

    public PrinterServiceConnection(PrinterDriver driver, CancellableContinuation continuation) {
        this.driver = driver;
        this.continuation = continuation;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder service) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(service, "service");
        PrinterInterface printerInterface = PrinterInterface.Stub.asInterface(service);
        // Set on every connection, even when the continuation is not resumed below.
        this.driver.remotePrinter = printerInterface;
        CancellableContinuation pending = this.continuation;
        // pending is handed the interface only when isActive() holds; otherwise only the driver field
        // changes.
        if (pending.isActive()) {
            pending.resumeWith(printerInterface);
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Cleared so the driver holds no printer until the next onServiceConnected.
        this.driver.remotePrinter = null;
    }
}
