package app.sync;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import app.printer.PrinterException;

import com.vallador.android.MainActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coroutine body shared by several tasks; {@link #label} selects which one runs:
 * 0 prints labels, 1 posts a reply to the page, 2 checks that a printer answers,
 * anything else registers a lifecycle scope.
 */
public final class PrintTask extends b0.g_2 implements i0.p_2 {
    /**
     * Chooses the branch in f, j and k: 0 prints labels, 1 posts a reply, 2 probes a host, and any
     * other value registers the lifecycle scope. The lifecycle constructor always stores 3.
     */
    public final int label;
    public final Object argument;
    public Object receiver;

    /**
     * receiver is left unset here; j fills it with the scope value before the default branch reads
     * it.
     */
    public PrintTask(LifecycleCoroutineScopeImpl lifecycleScope, Z.c_2 continuation) {
        super(2, continuation);
        this.label = 3;
        this.argument = lifecycleScope;
    }

    /**
     * The types must match the casts in j: label 0 takes a ChannelBridge and a JSONArray, label 1
     * a T.h and a JSONObject, label 2 a String host and an Integer port.
     */
    public PrintTask(Object receiver, Object argument, Z.c_2 continuation, int label) {
        super(2, continuation);
        this.label = label;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object f(Object scope, Object continuation) {
        s0.s_2 coroutineScope = (s0.s_2) scope;
        Z.c_2 completion = (Z.c_2) continuation;
        switch (this.label) {
            case 0:
                return ((PrintTask) j(coroutineScope, completion)).k(W.g_2.a);
            case 1: {
                PrintTask printTask = (PrintTask) j(coroutineScope, completion);
                W.g_2 unit = W.g_2.a;
                printTask.k(unit);
                return unit;
            }
            case 2: {
                PrintTask printTask2 = (PrintTask) j(coroutineScope, completion);
                W.g_2 unit2 = W.g_2.a;
                printTask2.k(unit2);
                return unit2;
            }
            default: {
                PrintTask printTask3 = (PrintTask) j(coroutineScope, completion);
                W.g_2 unit3 = W.g_2.a;
                printTask3.k(unit3);
                return unit3;
            }
        }
    }

    @Override
    public final Z.c_2 j(Object value, Z.c_2 continuation) {
        switch (this.label) {
            case 0:
                return new PrintTask((ChannelBridge) this.receiver, (JSONArray) this.argument, continuation, 0);
            case 1:
                return new PrintTask((T.h) this.receiver, (JSONObject) this.argument, continuation, 1);
            case 2:
                return new PrintTask((String) this.receiver, (Integer) this.argument, continuation, 2);
            default:
                PrintTask printTask = new PrintTask((LifecycleCoroutineScopeImpl) this.argument, continuation);
                printTask.receiver = value;
                return printTask;
        }
    }

    @Override
    public final Object k(Object obj) {
        try {
            W.g_2 unit = W.g_2.a;
            switch (this.label) {
                case 0: {
                    y0.b_2.J(obj);
                    PrinterBridge printerBridge = ((ChannelBridge) this.receiver).printer;
                    // Only the first array element is read. A missing or non-object element leaves
                    // html empty, so the call is rejected as invalid labels.
                    JSONObject options = ((JSONArray) this.argument).optJSONObject(0);
                    Context context = (MainActivity) printerBridge.activity;
                    // One response object is reused: success starts false and each failure path
                    // overwrites "error" on it before returning.
                    JSONObject initial = new JSONObject().put("success", false);
                    String html = "";
                    JSONObject response = initial.put("error", ApiResponses.bilingualMessage("", ""));
                    if (options != null) {
                        String value = options.optString("html");
                        if (value != null) {
                            html = value;
                        }
                    }
                    if (html.length() == 0) {
                        JSONObject invalidLabels = response.put("error", ApiResponses.bilingualMessage("The labels to print are not valid.", "الملصقات المطلوب طباعتها غير صالحة."));
                        j0.g_2.d(invalidLabels, "put(...)");
                        return invalidLabels;
                    }
                    double width;
                    if (options != null) {
                        // optDouble gives NaN for a missing or non-numeric value. NaN fails both
                        // "> 0" tests, so the check below rejects it along with zero and negative
                        // sizes.
                        width = options.optDouble("width_millimeters");
                    } else {
                        width = 0.0;
                    }
                    double height;
                    if (options != null) {
                        height = options.optDouble("height_millimeters");
                    } else {
                        height = 0.0;
                    }
                    if (!(width > 0.0 && height > 0.0)) {
                        JSONObject invalidSize = response.put("error", ApiResponses.bilingualMessage("The label size is not valid.", "مقاس الملصق غير صالح."));
                        j0.g_2.d(invalidSize, "put(...)");
                        return invalidSize;
                    }
                    Object systemService = context.getSystemService("print");
                    PrintManager printManager = systemService instanceof PrintManager ? (PrintManager) systemService : null;
                    if (printManager == null) {
                        JSONObject cannotPrint = response.put("error", ApiResponses.bilingualMessage("This device cannot print.", "هذا الجهاز لا يستطيع الطباعة."));
                        j0.g_2.d(cannotPrint, "put(...)");
                        return cannotPrint;
                    }
                    // US symbols with pattern "0.##" keep the media id and label in dot-decimal
                    // form whatever the device locale, e.g. 62.5 gives "62.5" and 50.0 gives "50".
                    // The mils factor is 1000 / 25.4, so 50 mm becomes round(1968.5) = 1969.
                    DecimalFormat decimalFormat = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
                    // Media sizes are given in mils (thousandths of an inch).
                    PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize("acme-label-" + decimalFormat.format(width) + "x" + decimalFormat.format(height), decimalFormat.format(width) + " × " + decimalFormat.format(height) + " mm", (int) Math.round(width * 39.37007874015748), (int) Math.round(height * 39.37007874015748));
                    PrintAttributes jobAttrs = new PrintAttributes.Builder().setMediaSize(mediaSize).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                    j0.g_2.d(jobAttrs, "build(...)");
                    // The CSS size uses the raw double text, e.g. "50.0mm", so the page box
                    // matches the media size with zero margin.
                    String pageStyle = "<style>@page { size: " + width + "mm " + height + "mm; margin: 0; }</style>";
                    String document = r0.f_2.T(html, "</head>") ? r0.n_2.R(html, "</head>", pageStyle + "</head>") : M.d.a(pageStyle, html);
                    try {
                        // The previous print view is destroyed before being replaced, so the
                        // bridge holds at most one at a time.
                        WebView oldView = (WebView) printerBridge.payload;
                        if (oldView != null) {
                            oldView.destroy();
                        }
                        WebView webView = new WebView(context);
                        printerBridge.payload = webView;
                        j0.j_2 printState = new j0.j_2();
                        webView.setWebViewClient(new PrintWebViewClient(printState, printManager, jobAttrs));
                        // Success below only means the page load was started. Anything that goes
                        // wrong later in PrintWebViewClient is not reflected in this response.
                        webView.loadDataWithBaseURL(null, document, "text/html", "utf-8", null);
                    } catch (Exception e) {
                        String message = e.getMessage();
                        // A thrown message is used for both languages; the fixed bilingual text
                        // applies only when the message is null.
                        JSONObject failed = response.put("error", message != null ? ApiResponses.bilingualMessage(message, message) : ApiResponses.bilingualMessage("Printing failed.", "فشلت الطباعة."));
                        j0.g_2.d(failed, "put(...)");
                        return failed;
                    }
                    JSONObject succeeded = response.put("success", true);
                    j0.g_2.d(succeeded, "put(...)");
                    return succeeded;
                }
                case 1:
                    y0.b_2.J(obj);
                    try {
                        T.h replyProxy = (T.h) this.receiver;
                        String reply = ((JSONObject) this.argument).toString();
                        // When this check fails, the UnsupportedOperationException is not an
                        // IllegalStateException, so it is not caught below and leaves the task.
                        if (!T.m_2.c.b()) {
                            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                        }
                        replyProxy.a.postMessage(reply);
                    } catch (IllegalStateException e) {
                        M.d.e("The page went away before the reply: ", e.getMessage(), "Bridge");
                    }
                    return unit;
                case 2: {
                    Integer port = (Integer) this.argument;
                    String host = (String) this.receiver;
                    y0.b_2.J(obj);
                    try {
                        Socket socket = new Socket();
                        try {
                            // 5000 ms connect timeout. Nothing is sent; a completed connect is the
                            // whole check.
                            socket.connect(new InetSocketAddress(host, port.intValue()), 5000);
                        } catch (Throwable e) {
                            androidx.emoji2.text.k_2.f(socket, e);
                            throw e;
                        }
                        socket.close();
                        return unit;
                    } catch (IOException e) {
                        throw new PrinterException("The printer at " + host + " does not answer on port " + port + ".", "الطابعة على " + host + " لا تستجيب على المنفذ " + port + ".");
                    }
                }
                default: {
                    y0.b_2.J(obj);
                    s0.s_2 scope = (s0.s_2) this.receiver;
                    LifecycleCoroutineScopeImpl lifecycleScope = (LifecycleCoroutineScopeImpl) this.argument;
                    androidx.lifecycle.t_2 lifecycle = lifecycleScope.a;
                    // Only a lifecycle at or past INITIALIZED gets the scope added. In earlier
                    // states the job in the coroutine context receives m(null) instead, and this
                    // is skipped when there is no job.
                    if (lifecycle.d_2.compareTo(androidx.lifecycle.m_2.INITIALIZED) >= 0) {
                        lifecycle.a(lifecycleScope);
                    } else {
                        s0.S_2 job = (s0.S_2) scope.f().o(s0.q_2.b);
                        if (job != null) {
                            job.m(null);
                        }
                    }
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            // Every throwable, including checked IOException from connect, leaves k unchanged
            // rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable without wrapping it, checked or not. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared return type lets callers write "throw sneakyThrow(...)"; the method itself
        // never returns.
        throw (T) thrown;
    }
}
