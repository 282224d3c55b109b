/*
 * Bridges the WebView's file-input requests to the activity's result launcher. Only one chooser
 * callback is kept on MainActivity. ActivityResultHandler later delivers the chosen files to it
 * and clears it.
 */
package app.sync;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.vallador.android.MainActivity;

import androidx.activity.result.ActivityResultLauncher;
import kotlin.jvm.internal.Intrinsics;

public final class AppWebChromeClient extends WebChromeClient {
  public final MainActivity activity;

  public AppWebChromeClient(MainActivity mainActivity) {
    super();
    activity = mainActivity;
  }

  @Override
  public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
    Intrinsics.checkNotNullParameter(webView, "webView");
    Intrinsics.checkNotNullParameter(valueCallback, "filePathCallback");
    Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
    MainActivity mainActivity = activity;
    // A WebView callback must be answered exactly once. An earlier unanswered one is cancelled
    // with null before the new one replaces it.
    ValueCallback pendingCallback = mainActivity.fileChooserCallback;
    if (pendingCallback != null) pendingCallback.onReceiveValue(null);
    mainActivity.fileChooserCallback = valueCallback;
    try {
      ActivityResultLauncher<Intent> launcher = mainActivity.fileChooserLauncher;
      Intent intent = fileChooserParams.createIntent();
      Intrinsics.checkNotNullExpressionValue(intent, "createIntent(...)");
      // Returning true promises the WebView that the callback will be answered later, through the
      // launcher's result.
      launcher.launch(intent);
      return true;
    } catch (ActivityNotFoundException activityNotFoundException) {
      // No app can handle the intent, so the stored callback is dropped. Returning false tells the
      // WebView that the chooser was not shown.
      mainActivity.fileChooserCallback = null;
      return false;
    }
  }
}
