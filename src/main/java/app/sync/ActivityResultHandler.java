package app.sync;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.vallador.android.MainActivity;

import c.a_2;
import c.b_2;
import kotlin.jvm.internal.Intrinsics;
import s0.Z_2;

import java.util.Map;

/**
 * Kind 0 delivers a file chooser result to the page; any other kind reports the Bluetooth connect
 * grant.
 */
public final class ActivityResultHandler implements b_2 {
  public final int kind;
  public final MainActivity activity;

  public ActivityResultHandler(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void a(Object value) {
    switch (this.kind) {
      case 0: {
        a_2 result = (a_2)value;
        int ignored = MainActivity.defaultState;
        Intrinsics.checkNotNullParameter(result, "result");
        ValueCallback valueCallback = activity.fileChooserCallback;
        if (valueCallback != null) valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.a, result.b));
        // Cleared after delivery so a later result cannot reach an already answered callback.
        activity.fileChooserCallback = null;
        break;
      }
      default: {
        Map<String, Boolean> map = (Map<String, Boolean>)value;
        int ignored = MainActivity.defaultState;
        Intrinsics.checkNotNullParameter(map, "granted");
        Z_2 pendingResult = activity.cachedState;
        // A missing map entry counts as denied, because only true passes.
        if (pendingResult != null) pendingResult.K(Intrinsics.areEqual(map.get("android.permission.BLUETOOTH_CONNECT"), true));
        activity.cachedState = null;
        break;
      }
    }
  }
}
