/*
 * Sends a WebView's loaded page to the Android print service with the given attributes. The shared
 * BooleanRef records that printing has started, so later onPageFinished calls that see the same
 * flag do nothing. A print failure is logged under Printers instead of being thrown.
 */
package app.sync;

import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import app.sync.QueryBuilder;

public final class PrintWebViewClient extends WebViewClient {
   public final PrintAttributes attributes;
   public final PrintManager printManager;
   public final Ref.BooleanRef printed;

   public PrintWebViewClient(Ref.BooleanRef printed, PrintManager printManager, PrintAttributes attributes) {
      this.printed = printed;
      this.printManager = printManager;
      this.attributes = attributes;
   }

   @Override
   public final void onPageFinished(WebView view, String url) {
      Intrinsics.checkNotNullParameter(view, "view");
      Ref.BooleanRef printState = this.printed;
      // print only once, even if the page finishes loading again
      if (!printState.element) {
         printState.element = true;

         // The flag is already set at this point, so a failed attempt is not retried on the next
         // page load.
         try {
            Intrinsics.checkNotNull(this.printManager.print("Shop labels", view.createPrintDocumentAdapter("Shop labels"), this.attributes));
         } catch (Exception exception) {
            QueryBuilder.logError("The labels could not be printed: ", exception.getMessage(), "Printers");
         }
      }
   }
}
