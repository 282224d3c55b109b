/*
 * Turns an HTML string into a PDF file in two suspended stages. First a WebView loads the HTML,
 * serving sub-resources through the asset loader, and the coroutine resumes when the page
 * finishes. Then PdfWriter drives that same WebView's print adapter into a descriptor opened on
 * the file. The WebView is destroyed in finally whether either stage succeeds, fails or is
 * cancelled.
 */
package app.printer

import android.content.Context
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PdfWriter
import android.print.PrintAttributes
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import app.supplier.SupplierHandler
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Renders HTML into a PDF file: a WebView on the handler's activity loads the HTML, taking its
 * resources from the handler's asset routes, and its print adapter writes the PDF with the given
 * attributes. Runs on the main thread (the Main dispatcher).
 */
class PdfRenderTask(
    private val handler: SupplierHandler,
    private val html: String,
    private val attributes: PrintAttributes,
    private val file: File,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // handler.secondary must be a WebViewAssetLoader and handler.primary a Context; any other
        // types throw ClassCastException here, before a WebView is created.
        val routes = handler.secondary as WebViewAssetLoader
        val webView = WebView(handler.primary as Context)
        try {
            suspendCancellableCoroutine { continuation ->
                webView.webViewClient = object : WebViewClient() {
                    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                        routes.shouldInterceptRequest(request.url)

                    override fun onPageFinished(view: WebView, url: String?) {
                        // The isActive check keeps a later onPageFinished call, or one arriving
                        // after cancellation, from resuming the continuation a second time.
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                }
                // The client is assigned first so that interception and onPageFinished already
                // apply to this load.
                webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null)
            }
            // TRUNCATE clears an existing file, so a shorter PDF leaves no stale bytes after its
            // end; CREATE makes the file if it is absent.
            val mode = ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or
                ParcelFileDescriptor.MODE_TRUNCATE
            ParcelFileDescriptor.open(file, mode).use { output ->
                suspendCancellableCoroutine { continuation ->
                    val cancel = CancellationSignal()
                    // Cancelling the coroutine cancels the signal that PdfWriter passes to the
                    // adapter's layout and write steps.
                    continuation.invokeOnCancellation { cancel.cancel() }
                    // Every non-null error from PdfWriter, including its cancellation messages,
                    // becomes a PrinterException carrying an English and an Arabic message.
                    PdfWriter.write(webView.createPrintDocumentAdapter("receipt"), attributes, output, cancel) { error ->
                        if (error == null) {
                            continuation.resume(Unit)
                        } else {
                            continuation.resumeWithException(
                                PrinterException(
                                    "The page could not be turned into a PDF: $error",
                                    "تعذر تحويل الصفحة إلى ملف PDF: $error"
                                )
                            )
                        }
                    }
                }
            }
        } finally {
            webView.destroy()
        }
        return Unit
    }

    private companion object {
        /** Relative links in the HTML resolve as they do in the app's page. */
        const val BASE_URL = "https://appassets.androidplatform.net/renderer/"
    }
}
