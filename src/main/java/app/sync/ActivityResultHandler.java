/*
 * Routes an activity result back to the waiting piece of MainActivity. Kind 0 handles the file
 * chooser result and hands the chosen files to the pending WebView callback. Any other kind reads
 * the permission map and completes the pending Bluetooth grant. In both cases the pending field is
 * cleared afterwards, so a later result cannot reach a callback that has already been answered.
 */
package app.sync;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.vallador.android.MainActivity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableDeferred;

import java.util.Map;

public final class ActivityResultHandler implements ActivityResultCallback {
  public final int kind;
  public final MainActivity activity;

  public ActivityResultHandler(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onActivityResult(Object value) {
    switch (this.kind) {
      case 0: {
        ActivityResult result = (ActivityResult)value;
        Intrinsics.checkNotNullParameter(result, "result");
        ValueCallback valueCallback = activity.fileChooserCallback;
        // parseResult turns a cancelled or empty result into null, which tells the WebView that
        // nothing was chosen.
        if (valueCallback != null) valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
        activity.fileChooserCallback = null;
        break;
      }
      default: {
        Map<String, Boolean> grants = (Map<String, Boolean>)value;
        Intrinsics.checkNotNullParameter(grants, "granted");
        CompletableDeferred<Boolean> pendingResult = activity.pendingBluetoothGrant;
        // The grant is true only when BLUETOOTH_CONNECT maps to true. A missing key gives null,
        // and areEqual(null, true) is false.
        if (pendingResult != null) pendingResult.complete(Intrinsics.areEqual(grants.get("android.permission.BLUETOOTH_CONNECT"), true));
        activity.pendingBluetoothGrant = null;
        break;
      }
    }
  }
}
