package app.printer;

import kotlin.jvm.functions.Function0;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class PrinterIo {
    public static final byte[] resetCommand = {0x1B, 0x40};
    public static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * One thread runs every deadline, so a close that blocks holds up the deadlines queued behind
     * it.
     */
    public static final ScheduledExecutorService timeoutExecutor =
            Executors.newSingleThreadScheduledExecutor(new DeadlineThreadFactory());

    // Closes the resource once the deadline passes, so a blocked task fails with an IOException.
    public static final Object runWithTimeout(Closeable closeable, long timeoutMs, Function0 task) throws IOException {
        Future<?> deadline = timeoutExecutor.schedule(new CloseAction(1, closeable), timeoutMs, TimeUnit.MILLISECONDS);
        try {
            // The task declares no checked exceptions; this lets the IOException catch below compile.
            if (false) {
                throw (IOException) null;
            }
            return task.invoke();
        } catch (IOException e) {
            // The deadline has already fired, so this IOException is taken as the result of the
            // forced close and reported as a printer timeout.
            if (deadline.isDone()) {
                throw new PrinterException("The printer did not take the data in time.", "لم تستقبل الطابعة البيانات في الوقت المحدد.");
            }
            throw e;
        } finally {
            // Cancelling stops a finished task's resource from being closed later. Passing false
            // leaves a close that has already started to finish.
            deadline.cancel(false);
        }
    }
}
