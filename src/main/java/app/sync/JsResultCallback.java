package app.sync;

import android.webkit.ValueCallback;

import com.vallador.android.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class JsResultCallback implements ValueCallback {
  public final androidx.activity.B_2 flag;
  public final MainActivity activity;

  public JsResultCallback(androidx.activity.B_2 flag, MainActivity activity) {
    this.flag = flag;
    this.activity = activity;
  }

  @Override
  public final void onReceiveValue(Object value) {
    String string = (String)value;
    int ignored = MainActivity.defaultState;
    // Unless the page reports it handled back, pass it on with this callback briefly disabled
    if (!Intrinsics.areEqual((Object)string, "true")) {
      androidx.activity.B_2 backCallback = flag;
      backCallback.a = false;
      j0.f_2 enabledListener = backCallback.c;
      if (enabledListener != null) ((Function0)enabledListener).invoke();
      ((androidx.activity.A_2)activity.r_3.a()).c();
      backCallback.a = true;
      j0.f_2 enabledListener2 = backCallback.c;
      // The listener runs after each change of the flag, so both the clear and the restore are
      // announced.
      if (enabledListener2 != null) ((Function0)enabledListener2).invoke();
    }
  }
}
