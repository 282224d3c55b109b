/*
 * Receives the page's answer to a back press that was forwarded to JavaScript.
 */
package app.sync;

import android.webkit.ValueCallback;

import com.vallador.android.MainActivity;

import androidx.activity.OnBackPressedCallback;

import kotlin.jvm.internal.Intrinsics;

public final class JsResultCallback implements ValueCallback {
  public final OnBackPressedCallback callback;
  public final MainActivity activity;

  public JsResultCallback(OnBackPressedCallback callback, MainActivity activity) {
    this.callback = callback;
    this.activity = activity;
  }

  @Override
  public final void onReceiveValue(Object value) {
    // The evaluated JavaScript result arrives as a JSON-encoded string, so a handled back press is
    // the literal "true".
    String result = (String)value;
    // Unless the page reports it handled back, pass it on with this callback briefly disabled
    if (!Intrinsics.areEqual(result, "true")) {
      callback.setEnabled(false);
      activity.getOnBackPressedDispatcher().onBackPressed();
      // Re-enabling afterwards sends the next back press to the page again.
      callback.setEnabled(true);
    }
  }
}
