/*
 * A Function1 suspend entry that decides whether Bluetooth access is available for MainActivity.
 * Below API 31 it answers true immediately, because the runtime BLUETOOTH_CONNECT and
 * BLUETOOTH_SCAN permissions start at that level. When both are already granted it also answers
 * true. Otherwise it runs an ActivitySuspendBlock on the main dispatcher and returns that block's
 * result, or a suspension marker while the block is waiting.
 */
package app.sync;

import android.content.Context;
import android.os.Build;

import com.vallador.android.MainActivity;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

public final class BluetoothPermissionFunction extends FunctionReferenceImpl implements Function1 {
  public final int kind;

  public BluetoothPermissionFunction(int arity, Object owner, Class ownerType, String name, String signature, int flags, int extraFlags, int kind) {
    super(arity, owner, ownerType, name, signature, flags);
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object argument) {
    int kind = this.kind;
    Object receiver = this.receiver;
    switch (kind) {
      default: {
        Continuation continuation = (Continuation)argument;
        Context context = (MainActivity)receiver;
        Object result;
        if (Build.VERSION.SDK_INT < 31) {
          context.getClass();
          result = Boolean.TRUE;
        } else if (context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == 0 && context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") == 0) {
          result = Boolean.TRUE;
        } else {
          // Switching to the main dispatcher lets the block work with the activity on its UI
          // thread.
          result = BuildersKt.withContext(Dispatchers.getMain(), new ActivitySuspendBlock(context, null, 3), continuation);
        }
        return result;
      }
    }
  }
}
