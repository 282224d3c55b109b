package app.printer;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import requests.AttributeRequest;
import text.Messages;

/**
 * Sends one document as an IPP Print-Job, retrying while the printer is busy, then follows the job
 * until it ends, fails or a minute passes.
 */
public final class PrintJobSender extends b0.g_2 implements i0.p_2 {
    public final String $format;
    public final byte[] $payload;
    public final PrinterTarget $printer;
    public final boolean $secure;
    public final IppClient this$0;
    public final j0.k_2 $printerUri;

    public PrintJobSender(IppClient ippClient, String format, PrinterTarget printer, boolean secure, byte[] payload, j0.k_2 printerUri, Z.c_2 $completion) {
        super(2, $completion);
        this.this$0 = ippClient;
        this.$format = format;
        this.$printer = printer;
        this.$secure = secure;
        this.$payload = payload;
        this.$printerUri = printerUri;
    }

    /**
     * Builds a fresh instance for the given completion and runs it at once; the result of k is
     * dropped and W.g_2.a is returned instead.
     */
    @Override
    public final Object f(Object obj, Object obj2) {
        PrintJobSender sender = (PrintJobSender) j((s0.s_2) obj, (Z.c_2) obj2);
        W.g_2 unit = W.g_2.a;
        sender.k(unit);
        return unit;
    }

    /**
     * The first argument is ignored; every captured request value is passed on, so each run starts
     * from the same data.
     */
    @Override
    public final Z.c_2 j(Object obj, Z.c_2 completion) {
        byte[] payload = this.$payload;
        j0.k_2 printerUri = this.$printerUri;
        return new PrintJobSender(this.this$0, this.$format, this.$printer, this.$secure, payload, printerUri, completion);
    }

    @Override
    public final Object k(Object obj) {
        try {
            y0.b_2.J(obj);
            String target = this.$printer.uri;
            String title = (String) this.$printerUri.a;
            IppClient client = this.this$0;
            String ippName = client.host;
            String qualifier = this.$format;
            // Busy and temporary replies are retried for 90 seconds from here, two seconds apart,
            // so about 45 attempts at most.
            long retryDeadline = System.currentTimeMillis() + 90000L;
            while (true) {
                // A new request is built for every attempt, with the same format, target, title
                // and secure flag.
                PrintJobRequest jobRequest = new PrintJobRequest(qualifier, target, title, this.$secure);
                byte[] payload = this.$payload;
                // Operation 2 is Print-Job.
                IppResponse response = client.sendWithVersionFallback(2, payload, jobRequest);
                int status = response.statusCode;
                // IPP success statuses lie in 0x0000 to 0x00FF, so anything below 256 means the
                // job was accepted.
                if (status < 256) {
                    Integer num = response.getInteger("job-id");
                    int jobId;
                    if (num != null) {
                        jobId = num;
                    } else {
                        // A reply without job-id counts as 0, which skips the state polling below
                        // and returns as success.
                        jobId = 0;
                    }
                    Log.i("IppClient", "" + ippName + " accepted a " + qualifier + " job of " + payload.length + " bytes on " + target + " as job " + jobId);
                    String host = client.host;
                    if (jobId != 0) {
                        // The job is polled once a second for up to 60 seconds.
                        long completionDeadline = System.currentTimeMillis() + 60000L;
                        while (System.currentTimeMillis() < completionDeadline) {
                            IppResponse jobResponse;
                            try {
                                // Operation 9 is Get-Job-Attributes.
                                jobResponse = client.sendWithVersionFallback(9, null, new JobAttributesRequest(jobId));
                            } catch (IOException e) {
                                // Once the job is accepted, losing contact is logged and treated
                                // as success, not as a failure.
                                Log.w("IppClient", host + " stopped answering about job " + jobId + ": " + e.getMessage());
                                return W.g_2.a;
                            }
                            // An error reply to the status query also ends polling as success.
                            if (jobResponse.statusCode >= 256) {
                                return W.g_2.a;
                            }
                            Integer jobState = jobResponse.getInteger("job-state");
                            String reasons = X.h.U(jobResponse.getStrings("job-state-reasons"), ", ", null, 62);
                            Log.i("IppClient", host + " job " + jobId + " is in state " + jobState + " (" + reasons + ")");
                            // Job states: 7 canceled, 8 aborted, 9 completed.
                            if (jobState != null && jobState.intValue() == 9) {
                                return W.g_2.a;
                            }
                            if (jobState != null && jobState.intValue() == 7) {
                                throw new PrinterException(Messages.wrap("The printer canceled the job (", reasons, ")."),
                                        Messages.wrap("ألغت الطابعة المهمة (", reasons, ")."));
                            }
                            if (jobState != null && jobState.intValue() == 8) {
                                throw new PrinterException(Messages.wrap("The printer aborted the job (", reasons, ")."),
                                        Messages.wrap("أوقفت الطابعة المهمة (", reasons, ")."));
                            }
                            Thread.sleep(1000L);
                        }
                        // Reached only when the job has not finished after 60 seconds; the
                        // printer's own state reasons decide whether to fail.
                        Collection attention;
                        try {
                            // Operation 11 is Get-Printer-Attributes.
                            ArrayList stateReasons = client.sendWithVersionFallback(11, null, new AttributeRequest(5)).getStrings("printer-state-reasons");
                            ArrayList matching = new ArrayList<>();
                            attention = matching;
                            for (Object item : stateReasons) {
                                String reason = (String) item;
                                // Reasons ending in -report are informational and never count as
                                // needing attention.
                                if (reason.endsWith("-report")) {
                                    continue;
                                }
                                for (String prefix : (List<String>) IppConstants.ATTENTION_REASONS) {
                                    if (r0.f_2.T(reason, prefix)) {
                                        matching.add(reason);
                                        // Stopping at the first matching prefix adds each reason
                                        // at most once.
                                        break;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // If the printer can't be asked, nothing is reported and the send
                            // counts as done.
                            attention = X.p_2.a;
                        }
                        if (!attention.isEmpty()) {
                            throw new PrinterException(Messages.wrap("The printer needs attention (", X.h.U(attention, ", ", null, 62), ")."),
                                    Messages.wrap("الطابعة تحتاج إلى انتباه (", X.h.U(attention, ", ", null, 62), ")."));
                        }
                    }
                    return W.g_2.a;
                }
                // Busy (0x0507) and temporary errors (0x0505) are retried until the deadline.
                if (status != 1287 && status != 1285 || System.currentTimeMillis() >= retryDeadline) {
                    // The text falls back from the printer's status-message to a known status
                    // name, then to hex; for example, 1287 gives "status 0x507".
                    String statusMessage = (String) X.h.S(response.getStrings("status-message"));
                    if (statusMessage == null) {
                        statusMessage = (String) ((Map) IppConstants.STATUS_NAMES).get(status);
                        if (statusMessage == null) {
                            statusMessage = Messages.concat("status 0x", Integer.toHexString(status));
                        }
                    }
                    ArrayList arrayList = new ArrayList<>();
                    try {
                        ArrayList stateReasons = client.sendWithVersionFallback(11, null, new AttributeRequest(5)).getStrings("printer-state-reasons");
                        for (Object item : stateReasons) {
                            String reason = (String) item;
                            // The value none is dropped so that an idle printer adds no detail to
                            // the message.
                            if (!j0.g_2.a(reason, "none")) {
                                arrayList.add(reason);
                            }
                        }
                    } catch (IOException e) {
                        // A failed query must not leave partial reasons in the message.
                        arrayList.clear();
                    }
                    if (arrayList.isEmpty()) {
                        throw new PrinterException(Messages.wrap("The printer refused the job: ", statusMessage, "."),
                                Messages.wrap("رفضت الطابعة المهمة: ", statusMessage, "."));
                    }
                    throw new PrinterException("The printer refused the job: " + statusMessage + " (" + X.h.U(arrayList, ", ", null, 62) + ").",
                            "رفضت الطابعة المهمة: " + statusMessage + " (" + X.h.U(arrayList, ", ", null, 62) + ").");
                }
                Log.i("IppClient", "" + ippName + " is busy (status 0x" + Integer.toHexString(status) + "), trying again");
                Thread.sleep(2000L);
            }
        } catch (Throwable thrown) {
            // Checked exceptions, including InterruptedException from the sleeps, leave here
            // undeclared and unwrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
