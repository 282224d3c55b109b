/*
 * Keeps the WebView on the bundled renderer page and feeds its requests from the asset loader. A
 * crashed render process is recovered by recreating the activity. Any navigation away from the
 * renderer index URL is cancelled, so the page cannot be replaced by another URL inside the app.
 */
package app.sync;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallador.android.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import androidx.webkit.WebViewAssetLoader;

public final class AppWebViewClient extends WebViewClient {
  public final WebViewAssetLoader resourceLoader;
  public final MainActivity activity;

  public AppWebViewClient(WebViewAssetLoader assetLoader, MainActivity mainActivity) {
    super();
    resourceLoader = assetLoader;
    activity = mainActivity;
  }

  @Override
  public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
    Intrinsics.checkNotNullParameter(webView, "view");
    Intrinsics.checkNotNullParameter(renderProcessGoneDetail, "detail");
    // Returning true tells the platform the crash was handled, so the app process is not killed. A
    // recreated activity builds a new WebView.
    activity.recreate();
    return true;
  }

  @Override
  public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
    Intrinsics.checkNotNullParameter(webView, "view");
    Intrinsics.checkNotNullParameter(webResourceRequest, "request");
    // A null result from the loader lets the WebView load the URL normally.
    return resourceLoader.shouldInterceptRequest(webResourceRequest.getUrl());
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
    Intrinsics.checkNotNullParameter(webView, "view");
    Intrinsics.checkNotNullParameter(webResourceRequest, "request");
    // True cancels the navigation. Only the exact renderer index URL gives false and is allowed to
    // load.
    return !Intrinsics.areEqual(webResourceRequest.getUrl().toString(), "https://appassets.androidplatform.net/renderer/index.html");
  }
}
