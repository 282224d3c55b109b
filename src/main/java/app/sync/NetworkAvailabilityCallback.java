/*
 * Starts an invoice sync whenever the system reports that a network is available. onAvailable
 * launches InvoiceSyncTask kind 1, which calls sync(false) on the application's invoices.
 */
package app.sync;

import android.net.ConnectivityManager;
import android.net.Network;

import com.vallador.android.ValladorApplication;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final ValladorApplication application;

    /**
     * Keeps the application so each callback can launch the sync in its scope.
     */
    public NetworkAvailabilityCallback(ValladorApplication application) {
        this.application = application;
    }

    @Override
    public final void onAvailable(Network network) {
        ValladorApplication application = this.application;
        // Fires for every network that becomes available, each time starting InvoiceSyncTask
        // kind 1 in the application's scope.
        BuildersKt.launch(application.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new InvoiceSyncTask(application, null, 1));
    }
}
