/*
 * Submits one print payload to an IPP printer and follows the job until it ends, fails or stops
 * answering. invokeSuspend sends Print-Job, retrying busy and temporary-error replies every two
 * seconds for up to 90 seconds; once the job is accepted it polls the job's state about once a
 * second for up to 60 seconds. Refusals, cancellations, aborts and printer conditions matching
 * IppConstants.attentionReasons become a PrinterException with an English and an Arabic message. A
 * completed job, a missing job id, an error reply or lost connection while polling, and a quiet
 * printer after the wait all end without an exception. All waiting uses Thread.sleep, so the
 * running thread is blocked throughout.
 */
package app.printer;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.sync.DispatchFunction;
import app.sync.QueryBuilder;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class PrintJobSender extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String format;
    public final byte[] payload;
    public final PaperSize paperSize;
    public final boolean monochrome;
    public final IppClient client;
    /**
     * A shared holder whose element is read once at the start of each run; later changes do not
     * reach a run already in progress.
     */
    public final Ref.ObjectRef scaling;

    public PrintJobSender(IppClient ippClient, String format, PaperSize paperSize, boolean monochrome, byte[] payload, Ref.ObjectRef scaling, Continuation completion) {
        super(2, completion);
        this.client = ippClient;
        this.format = format;
        this.paperSize = paperSize;
        this.monochrome = monochrome;
        this.payload = payload;
        this.scaling = scaling;
    }

    /**
     * Builds a fresh instance for the given completion and runs it at once; the result of
     * invokeSuspend is dropped and Unit is returned instead.
     */
    @Override
    public final Object invoke(Object scope, Object completion) {
        PrintJobSender sender = (PrintJobSender) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        sender.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PrintJobSender(this.client, this.format, this.paperSize, this.monochrome, this.payload, this.scaling, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            // A failed prior result is rethrown before any request is sent.
            ResultKt.throwOnFailure(result);
            String media = this.paperSize.name;
            String scaling = (String) this.scaling.element;
            IppClient client = this.client;
            String printerHost = client.host;
            String format = this.format;
            // The 90-second window limits only the retries after busy or temporary replies; it is
            // checked after each such reply, so one last attempt can start just before it ends.
            long retryDeadline = System.currentTimeMillis() + 90000L;
            while (true) {
                // A new request is built for every attempt, with the same format, media, scaling
                // and monochrome flag.
                PrintJobRequest jobRequest = new PrintJobRequest(format, media, scaling, this.monochrome);
                byte[] payload = this.payload;
                // Operation 2 is Print-Job.
                IppResponse response = client.sendWithVersionFallback(2, payload, jobRequest);
                int status = response.statusCode;
                // Status codes below 256 (0x0100) form the IPP successful range, so any of them
                // counts as accepted.
                if (status < 256) {
                    Integer returnedJobId = response.getInteger("job-id");
                    int jobId;
                    if (returnedJobId != null) {
                        jobId = returnedJobId;
                    } else {
                        // A reply without job-id gives 0, which skips all polling below and
                        // returns at once.
                        jobId = 0;
                    }
                    Log.i("IppClient", "" + printerHost + " accepted a " + format + " job of " + payload.length + " bytes on " + media + " as job " + jobId);
                    String host = client.host;
                    if (jobId != 0) {
                        // About 60 polls at most, each followed by a one-second sleep plus the
                        // time the query itself takes.
                        long completionDeadline = System.currentTimeMillis() + 60000L;
                        while (System.currentTimeMillis() < completionDeadline) {
                            IppResponse jobResponse;
                            try {
                                // Operation 9 is Get-Job-Attributes.
                                jobResponse = client.sendWithVersionFallback(9, null, new GetJobAttributesRequest(jobId));
                            } catch (IOException e) {
                                // A printer that stops answering about the job is taken as done,
                                // not failed: the problem is only logged.
                                Log.w("IppClient", host + " stopped answering about job " + jobId + ": " + e.getMessage());
                                return Unit.INSTANCE;
                            }
                            // An error reply to the job query also ends the wait without an
                            // exception.
                            if (jobResponse.statusCode >= 256) {
                                return Unit.INSTANCE;
                            }
                            Integer jobState = jobResponse.getInteger("job-state");
                            // Reasons are joined with ", " and no limit, so ["a", "b"] becomes "a,
                            // b" in the log and in any exception message.
                            String reasons = CollectionsKt.joinToString(jobResponse.getStrings("job-state-reasons"), ", ", "", "", -1, "...", null);
                            Log.i("IppClient", host + " job " + jobId + " is in state " + jobState + " (" + reasons + ")");
                            // Job states: 7 canceled, 8 aborted, 9 completed.
                            if (jobState != null && jobState.intValue() == 9) {
                                return Unit.INSTANCE;
                            }
                            if (jobState != null && jobState.intValue() == 7) {
                                throw new PrinterException(QueryBuilder.surround("The printer canceled the job (", reasons, ")."),
                                        QueryBuilder.surround("ألغت الطابعة المهمة (", reasons, ")."));
                            }
                            if (jobState != null && jobState.intValue() == 8) {
                                throw new PrinterException(QueryBuilder.surround("The printer aborted the job (", reasons, ")."),
                                        QueryBuilder.surround("أوقفت الطابعة المهمة (", reasons, ")."));
                            }
                            // A missing state or any state other than 7, 8 and 9 waits a second
                            // and asks again.
                            Thread.sleep(1000L);
                        }
                        // Reached only when 60 seconds pass without a final state; the printer's
                        // own condition then decides between an exception and a normal return.
                        Collection attention;
                        try {
                            // Operation 11 is Get-Printer-Attributes.
                            ArrayList stateReasons = client.sendWithVersionFallback(11, null, new DispatchFunction(5)).getStrings("printer-state-reasons");
                            ArrayList matching = new ArrayList<>();
                            attention = matching;
                            for (Object item : stateReasons) {
                                String reason = (String) item;
                                // Reasons ending in "-report" are skipped even when they contain
                                // one of the prefixes.
                                if (reason.endsWith("-report")) {
                                    continue;
                                }
                                for (String prefix : (List<String>) IppConstants.attentionReasons) {
                                    // A case-sensitive substring test; the break adds each reason
                                    // at most once, however many prefixes it contains.
                                    if (StringsKt.contains(reason, prefix, false)) {
                                        matching.add(reason);
                                        break;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // If the printer cannot be asked about its state, the job is treated
                            // as finished.
                            attention = CollectionsKt.emptyList();
                        }
                        if (!attention.isEmpty()) {
                            throw new PrinterException(QueryBuilder.surround("The printer needs attention (", CollectionsKt.joinToString(attention, ", ", "", "", -1, "...", null), ")."),
                                    QueryBuilder.surround("الطابعة تحتاج إلى انتباه (", CollectionsKt.joinToString(attention, ", ", "", "", -1, "...", null), ")."));
                        }
                    }
                    return Unit.INSTANCE;
                }
                // Busy (0x0507) and temporary errors (0x0505) are retried until the deadline.
                if (status != 1287 && status != 1285 || System.currentTimeMillis() >= retryDeadline) {
                    // The message comes from the printer's first status-message, then from
                    // IppConstants.statusTexts, then from the bare code, so status 1031 with no
                    // text from either source reads "status 0x407".
                    String statusMessage = (String) CollectionsKt.firstOrNull(response.getStrings("status-message"));
                    if (statusMessage == null) {
                        statusMessage = (String) ((Map) IppConstants.statusTexts).get(status);
                        if (statusMessage == null) {
                            statusMessage = QueryBuilder.concat("status 0x", Integer.toHexString(status));
                        }
                    }
                    ArrayList activeReasons = new ArrayList<>();
                    try {
                        // A second printer query adds the printer's current state reasons to the
                        // refusal message, with "none" left out.
                        ArrayList stateReasons = client.sendWithVersionFallback(11, null, new DispatchFunction(5)).getStrings("printer-state-reasons");
                        for (Object item : stateReasons) {
                            String reason = (String) item;
                            if (!Intrinsics.areEqual(reason, "none")) {
                                activeReasons.add(reason);
                            }
                        }
                    } catch (IOException e) {
                        // A failed query leaves the list empty, so the message carries the status
                        // alone.
                        activeReasons.clear();
                    }
                    if (activeReasons.isEmpty()) {
                        throw new PrinterException(QueryBuilder.surround("The printer refused the job: ", statusMessage, "."),
                                QueryBuilder.surround("رفضت الطابعة المهمة: ", statusMessage, "."));
                    }
                    // With reasons the message reads, for example, "The printer refused the job:
                    // <status> (a, b)."
                    throw new PrinterException("The printer refused the job: " + statusMessage + " (" + CollectionsKt.joinToString(activeReasons, ", ", "", "", -1, "...", null) + ").",
                            "رفضت الطابعة المهمة: " + statusMessage + " (" + CollectionsKt.joinToString(activeReasons, ", ", "", "", -1, "...", null) + ").");
                }
                // Busy and temporary replies are logged, then the loop waits two seconds and sends
                // a new request with the same payload.
                Log.i("IppClient", "" + printerHost + " is busy (status 0x" + Integer.toHexString(status) + "), trying again");
                Thread.sleep(2000L);
            }
        } catch (Throwable thrown) {
            // PrinterException and checked exceptions such as IOException from the first request
            // leave unwrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
