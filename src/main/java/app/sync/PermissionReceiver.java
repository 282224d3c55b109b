/*
 * A broadcast receiver that waits for one permission answer and resumes a suspended caller with
 * it. Kind 0 belongs to a PaymentTerminalService and registers on its application. Any other kind
 * belongs to a PrinterDriver and registers on its activity. It shares an AtomicBoolean with
 * ReceiverUnregisterHandler, so only one of them ever unregisters the receiver.
 */
package app.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vallador.android.ValladorApplication;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicBoolean;

import app.printer.PrinterDriver;
import kotlinx.coroutines.CancellableContinuation;

public final class PermissionReceiver extends BroadcastReceiver {
  public final int kind;
  public final AtomicBoolean unregistered;
  public final Object owner;
  public final CancellableContinuation<Boolean> callback;

  public PermissionReceiver(AtomicBoolean unregistered, Object owner, CancellableContinuation<Boolean> callback, int kind) {
    this.kind = kind;
    this.unregistered = unregistered;
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    switch (this.kind) {
      case 0: {
        Intrinsics.checkNotNullParameter(context, "receiverContext");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // compareAndSet lets only the first of this callback and the unregister handler call
        // unregisterReceiver, so the receiver is unregistered once.
        if (unregistered.compareAndSet(false, true)) ((ValladorApplication)((PaymentTerminalService)owner).application).unregisterReceiver(this);
        CancellableContinuation<Boolean> continuation = callback;
        // Skipped when the caller was already cancelled or resumed. The "permission" extra
        // defaults to false when absent.
        if (continuation.isActive()) continuation.resumeWith(intent.getBooleanExtra("permission", false));
        break;
      }
      default: {
        Intrinsics.checkNotNullParameter(context, "receiverContext");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (unregistered.compareAndSet(false, true)) ((PrinterDriver)owner).activity.unregisterReceiver(this);
        CancellableContinuation<Boolean> continuation = callback;
        if (continuation.isActive()) continuation.resumeWith(intent.getBooleanExtra("permission", false));
      }
    }
  }
}
