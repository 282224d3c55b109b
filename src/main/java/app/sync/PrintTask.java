/*
 * A coroutine body whose kind picks one of three jobs. Kind 0 lays out label HTML and hands it to
 * the system print service through a fresh WebView. Kind 1 posts a JSON reply back to the page.
 * Any other kind opens a TCP connection to test that a printer host answers. create builds a new
 * PrintTask of the same kind, with receiver and argument cast to that kind's types, and invoke
 * runs that copy's invokeSuspend at once. Kind 0 yields a JSON result, while the others yield
 * Unit; kind 2 throws PrinterException when the connection fails.
 */
package app.sync;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import app.printer.PrinterException;


import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coroutine body shared by several tasks; {@link #kind} selects which one runs:
 * 0 prints labels, 1 posts a reply to the page, 2 checks that a printer answers,
 * as does any other label.
 */
public final class PrintTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Chooses the branch in invoke, create and invokeSuspend: 0 prints labels, 1 posts a reply,
     * and any other value probes a host.
     */
    public final int kind;
    /**
     * Second input, chosen by kind: a JSONArray of options, the JSONObject reply, or the Integer
     * port.
     */
    public final Object argument;
    public Object receiver;

    /**
     * The types must match the casts in create: kind 0 takes a ChannelBridge and a JSONArray, kind 1
     * a JavaScriptReplyProxy and a JSONObject, kind 2 a String host and an Integer port.
     */
    public PrintTask(Object receiver, Object argument, Continuation continuation, int kind) {
        // Arity 2 matches invoke's two parameters, the scope and the completion continuation.
        super(2, continuation);
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation completion = (Continuation) continuation;
        switch (this.kind) {
            case 0:
                // Only kind 0 returns what invokeSuspend produced, the JSON result. The other
                // kinds discard it and return Unit.
                return ((PrintTask) create(coroutineScope, completion)).invokeSuspend(Unit.INSTANCE);
            case 1: {
                PrintTask printTask = (PrintTask) create(coroutineScope, completion);
                Unit unit = Unit.INSTANCE;
                printTask.invokeSuspend(unit);
                return unit;
            }
            case 2:
            default: {
                PrintTask printTask = (PrintTask) create(coroutineScope, completion);
                Unit unit = Unit.INSTANCE;
                printTask.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (this.kind) {
            case 0:
                // The casts throw ClassCastException if receiver and argument do not fit this
                // kind.
                return new PrintTask((ChannelBridge) this.receiver, (JSONArray) this.argument, continuation, 0);
            case 1:
                return new PrintTask((JavaScriptReplyProxy) this.receiver, (JSONObject) this.argument, continuation, 1);
            case 2:
            default:
                return new PrintTask((String) this.receiver, (Integer) this.argument, continuation, 2);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            Unit unit = Unit.INSTANCE;
            switch (this.kind) {
                case 0: {
                    // Rethrows if the coroutine was resumed with a failed result, before any work
                    // starts.
                    ResultKt.throwOnFailure(result);
                    PrinterBridge printerBridge = ((ChannelBridge) this.receiver).printer;
                    // The options are the first array element; this is null when the array is
                    // empty or that element is not an object.
                    JSONObject options = ((JSONArray) this.argument).optJSONObject(0);
                    Context context = printerBridge.activity;
                    // put returns the same JSONObject, so initial, response and each returned
                    // result are one object. Every early exit overwrites "error" and returns it
                    // with success still false.
                    JSONObject initial = new JSONObject().put("success", false);
                    String html = "";
                    JSONObject response = initial.put("error", ApiResponses.bilingualMessage("", ""));
                    if (options != null) {
                        String value = options.optString("html");
                        // A missing html key yields an empty string, which the length check below
                        // rejects.
                        if (value != null) {
                            html = value;
                        }
                    }
                    if (html.length() == 0) {
                        JSONObject invalidLabels = response.put("error", ApiResponses.bilingualMessage("The labels to print are not valid.", "الملصقات المطلوب طباعتها غير صالحة."));
                        Intrinsics.checkNotNullExpressionValue(invalidLabels, "put(...)");
                        return invalidLabels;
                    }
                    double width;
                    if (options != null) {
                        // optDouble returns NaN for a missing or non-numeric value.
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
                    // Written as a negated conjunction so that NaN, zero and negative sizes all
                    // fail.
                    if (!(width > 0.0 && height > 0.0)) {
                        JSONObject invalidSize = response.put("error", ApiResponses.bilingualMessage("The label size is not valid.", "مقاس الملصق غير صالح."));
                        Intrinsics.checkNotNullExpressionValue(invalidSize, "put(...)");
                        return invalidSize;
                    }
                    // "print" is the name of the system print service.
                    Object systemService = context.getSystemService("print");
                    PrintManager printManager = systemService instanceof PrintManager ? (PrintManager) systemService : null;
                    if (printManager == null) {
                        JSONObject cannotPrint = response.put("error", ApiResponses.bilingualMessage("This device cannot print.", "هذا الجهاز لا يستطيع الطباعة."));
                        Intrinsics.checkNotNullExpressionValue(cannotPrint, "put(...)");
                        return cannotPrint;
                    }
                    // Locale.US fixes '.' as the decimal separator, and "0.##" drops trailing
                    // zeros: 50.0 formats as "50" and 62.5 as "62.5".
                    DecimalFormat decimalFormat = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
                    // Media sizes are given in mils (thousandths of an inch).
                    PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize("acme-label-" + decimalFormat.format(width) + "x" + decimalFormat.format(height), decimalFormat.format(width) + " × " + decimalFormat.format(height) + " mm", (int) Math.round(width * 39.37007874015748), (int) Math.round(height * 39.37007874015748));
                    // NO_MARGINS keeps the print framework from adding a margin of its own around
                    // the label.
                    PrintAttributes jobAttrs = new PrintAttributes.Builder().setMediaSize(mediaSize).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                    Intrinsics.checkNotNullExpressionValue(jobAttrs, "build(...)");
                    // The CSS uses the raw double, so 50.0 appears as "50.0mm" here, unlike the
                    // formatted media size name.
                    String pageStyle = "<style>@page { size: " + width + "mm " + height + "mm; margin: 0; }</style>";
                    // The case-sensitive replace inserts the style before every "</head>". Without
                    // one, pageStyle and html are passed to QueryBuilder.concat.
                    String document = StringsKt.contains(html, "</head>", false) ? StringsKt.replace(html, "</head>", pageStyle + "</head>", false) : QueryBuilder.concat(pageStyle, html);
                    try {
                        // The previous label WebView is destroyed before a new one takes its
                        // place, so the bridge holds one label view at a time.
                        WebView oldView = printerBridge.labelView;
                        if (oldView != null) {
                            oldView.destroy();
                        }
                        WebView webView = new WebView(context);
                        printerBridge.labelView = webView;
                        // printState is a mutable boolean shared with the client, which also
                        // receives the print manager and the job attributes.
                        Ref.BooleanRef printState = new Ref.BooleanRef();
                        webView.setWebViewClient(new PrintWebViewClient(printState, printManager, jobAttrs));
                        // Loading is asynchronous, so this returns before the page renders. A
                        // success result means the load started, not that printing finished.
                        webView.loadDataWithBaseURL(null, document, "text/html", "utf-8", null);
                    } catch (Exception e) {
                        String message = e.getMessage();
                        // The exception message is used for both languages when present; otherwise
                        // a fixed bilingual text is used.
                        JSONObject failed = response.put("error", message != null ? ApiResponses.bilingualMessage(message, message) : ApiResponses.bilingualMessage("Printing failed.", "فشلت الطباعة."));
                        Intrinsics.checkNotNullExpressionValue(failed, "put(...)");
                        return failed;
                    }
                    // Sets success on the same object; the "error" key set earlier stays with its
                    // empty message.
                    JSONObject succeeded = response.put("success", true);
                    Intrinsics.checkNotNullExpressionValue(succeeded, "put(...)");
                    return succeeded;
                }
                case 1:
                    ResultKt.throwOnFailure(result);
                    try {
                        JavaScriptReplyProxy replyProxy = (JavaScriptReplyProxy) this.receiver;
                        String reply = ((JSONObject) this.argument).toString();
                        // postMessage first checks that the WebView supports the message listener.
                        // When this check fails, the UnsupportedOperationException is not an
                        // IllegalStateException, so it is not caught below and leaves the task.
                        replyProxy.postMessage(reply);
                    } catch (IllegalStateException e) {
                        // The reply is dropped and the task still returns Unit.
                        QueryBuilder.logWarning("The page went away before the reply: ", e.getMessage(), "Bridge");
                    }
                    return unit;
                case 2:
                default: {
                    Integer port = (Integer) this.argument;
                    String host = (String) this.receiver;
                    ResultKt.throwOnFailure(result);
                    try {
                        Socket socket = new Socket();
                        try {
                            // Waits at most 5000 ms. An unreachable host, a refused connection or
                            // a name that cannot be resolved throws IOException.
                            socket.connect(new InetSocketAddress(host, port.intValue()), 5000);
                        } catch (Throwable e) {
                            // closeFinally closes the socket and attaches any close failure to e
                            // as suppressed before e is rethrown.
                            CloseableKt.closeFinally(socket, e);
                            throw e;
                        }
                        // The connection is closed at once, since only reachability is checked.
                        socket.close();
                        return unit;
                    } catch (IOException e) {
                        // Any IOException, including one from closing, becomes a PrinterException
                        // that names the host and port in both languages.
                        throw new PrinterException("The printer at " + host + " does not answer on port " + port + ".", "الطابعة على " + host + " لا تستجيب على المنفذ " + port + ".");
                    }
                }
            }
        } catch (Throwable thrown) {
            // Everything thrown leaves unchanged, checked exceptions and PrinterException
            // included.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable without wrapping it, checked or not. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
