package app.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import recieptservice.com.recieptservice.PrinterInterface;

/** Hands the bound printer service to the driver and resumes the waiting continuation. */
public final class PrinterServiceConnection implements ServiceConnection {

    public final PrinterDriver driver;

    public final s0.f_2 continuation;

    public PrinterServiceConnection(PrinterDriver driver, s0.f_2 continuation) {
        this.driver = driver;
        this.continuation = continuation;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder service) {
        j0.g_2.e(name, "name");
        j0.g_2.e(service, "service");
        PrinterInterface printerInterface = PrinterInterface.Stub.asInterface(service);
        // Set on every connection, even when the continuation is not resumed below.
        this.driver.remotePrinter = printerInterface;
        s0.f_2 pending = this.continuation;
        // pending is handed the interface only when z() holds; otherwise only the driver field
        // changes.
        if (pending.z()) {
            pending.g(printerInterface);
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        j0.g_2.e(name, "name");
        // Cleared so the driver holds no printer until the next onServiceConnected.
        this.driver.remotePrinter = null;
    }
}
