package app.sync;

import android.provider.Settings;

import com.vallador.android.ValladorApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Callbacks selected by kind: session and upload events for the application, or reading the device boot count. */
public final class SessionEventTask implements Function0 {
    public final int kind;
    public final Object target;

    public SessionEventTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** The start of a restored session: its invoices are synced. */
    public SessionEventTask(ValladorApplication application) {
        this(-1, application);
    }

    public final void run() {
        ((ValladorApplication) target).getInvoices().sync(false);
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 3 expect an ValladorApplication as target; any other kind expects an ApiClient.
        switch (kind) {
            case 0:
                ValladorApplication expiredApp = (ValladorApplication) target;
                // Sync is cancelled before the invoices are reset, and listeners hear of the
                // expiry only after both steps.
                expiredApp.cancelSync();
                expiredApp.getInvoices().reset();
                expiredApp.events.emit("session-expired", null);
                return Unit.INSTANCE;
            case 1:
                ValladorApplication verifyApp = (ValladorApplication) target;
                verifyApp.events.emit("session-verification-required", null);
                return Unit.INSTANCE;
            case 2:
                ValladorApplication uploadApp = (ValladorApplication) target;
                uploadApp.getInvoices().upload();
                return Unit.INSTANCE;
            case 3:
                ValladorApplication uploadedApp = (ValladorApplication) target;
                uploadedApp.events.emit("invoices-uploaded", null);
                return Unit.INSTANCE;
            default:
                ApiClient client = (ApiClient) target;
                try {
                    // Devices without the boot_count setting make getInt throw, which is turned
                    // into a null result.
                    return Settings.Global.getInt(client.app.getContentResolver(), "boot_count");
                } catch (Settings.SettingNotFoundException unused) {
                    return null;
                }
        }
    }
}
