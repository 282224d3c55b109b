package app.webview;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Supplies the boundary objects that back a WebView, its statics and the supported feature list.
 */
public interface WebViewFactory {
   WebViewProviderBoundaryInterface createWebView(WebView view);

   StaticsBoundaryInterface getStatics();

   String[] getSupportedFeatures();
}
