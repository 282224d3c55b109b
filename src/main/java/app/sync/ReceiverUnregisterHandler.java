/*
 * Unregisters a PermissionReceiver when invoked, and ignores its argument. Kind 0 unregisters from
 * the PaymentTerminalService's application, and any other kind from the PrinterDriver's activity.
 * The AtomicBoolean it shares with the receiver ensures that unregisterReceiver runs at most once,
 * whichever side gets there first.
 */
package app.sync;

import android.content.BroadcastReceiver;

import com.vallador.android.ValladorApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.concurrent.atomic.AtomicBoolean;

import app.printer.PrinterDriver;

public final class ReceiverUnregisterHandler implements Function1 {
  public final int kind;
  public final AtomicBoolean unregistered;
  public final Object owner;
  public final BroadcastReceiver receiver;

  public ReceiverUnregisterHandler(AtomicBoolean unregistered, Object owner, BroadcastReceiver receiver, int kind) {
    this.kind = kind;
    this.unregistered = unregistered;
    this.owner = owner;
    this.receiver = receiver;
  }

  @Override
  public final Object invoke(Object value) {
    switch (this.kind) {
      case 0: {
        if (unregistered.compareAndSet(false, true)) ((ValladorApplication)((PaymentTerminalService)owner).application).unregisterReceiver((PermissionReceiver)receiver);
        break;
      }
      default: {
        if (unregistered.compareAndSet(false, true)) ((PrinterDriver)owner).activity.unregisterReceiver((PermissionReceiver)receiver);
      }
    }
    return Unit.INSTANCE;
  }
}
