/*
 * Serves WebView asset-loader paths from two sources, chosen by kind. Kind 0 maps the path into
 * the "renderer/" folder of the app assets. Any other kind treats the request as supplier media.
 * It keeps only the last path segment, asks the SupplierHandler to download it, and then streams
 * the local file. When the download fails it answers 404.
 */
package app.sync;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import androidx.webkit.WebViewAssetLoader.AssetsPathHandler;
import androidx.webkit.WebViewAssetLoader.PathHandler;
import app.supplier.SupplierHandler;

public final class AssetResolver implements PathHandler {
  public final int kind;
  public final Object source;

  public AssetResolver(int kind, Object source) {
    this.kind = kind;
    this.source = source;
  }

  @Override
  public final WebResourceResponse handle(String path) {
    try {
      switch (kind) {
        case 0: {
          AssetsPathHandler rendererAssets = (AssetsPathHandler)source;
          Intrinsics.checkNotNullParameter(path, "path");
          // For example, a request for "app.js" is served from the asset "renderer/app.js".
          return rendererAssets.handle("renderer/".concat(path));
        }
        default: {
          SupplierHandler supplierHandler = (SupplierHandler)source;
          Intrinsics.checkNotNullParameter(path, "path");
          // Only the last segment is kept. For example, "a/b/photo.jpg" becomes
          // "/media/photo.jpg". A path with no slash is used as it is.
          String mediaPath = "/media/".concat(StringsKt.substringAfterLast(path, '/', path));
          WebResourceResponse response;
          if (!supplierHandler.downloadMedia(mediaPath)) {
            response = new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", MapsKt.emptyMap(), null);
          } else {
            // The extension is lowercased before lookup, so "PHOTO.JPG" finds "jpg". A name
            // without a dot gives "", and the fallback type is used.
            String extension = StringsKt.substringAfterLast(mediaPath, '.', "").toLowerCase(Locale.ROOT);
            String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            String mimeType = mimeTypeFromExtension == null ? "application/octet-stream" : mimeTypeFromExtension;
            // The file is opened in the directory held by supplierHandler.primary, under the same
            // last segment. Encoding is null because media is binary.
            response = new WebResourceResponse(mimeType, null,
                new FileInputStream(new File((File)supplierHandler.primary, StringsKt.substringAfterLast(mediaPath, '/', mediaPath))));
          }
          return response;
        }
      }
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
