/*
 * Coroutine body for two background tasks, chosen by kind. Kind 0 uploads pending invoices and
 * tells the UploadJob service whether to reschedule. Any other kind sends a byte array to a USB
 * printer in bulk transfers. invoke builds a fresh instance through create, which casts and copies
 * target, service and argument for that kind, and runs invokeSuspend on it directly with Unit.
 * Neither branch suspends, so the whole task runs within that one call, and printer failures
 * surface as PrinterException carrying an English and an Arabic message.
 */
package app.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.vallador.android.ValladorApplication;
import com.vallador.android.UploadJob;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

import app.printer.PrinterException;

public final class JobCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    // 0: runs the upload job; any other value: writes bytes to a USB printer
    public final int kind;

    /**
     * The application for the upload kind; for the print kind, a Ref whose element is the
     * UsbDevice.
     */
    public final Object target;
    /**
     * The UploadJob for the upload kind, the UsbManager for the print kind.
     */
    public final Object service;
    /**
     * The JobParameters for the upload kind, the bytes to print for the print kind.
     */
    public final Object argument;

    public JobCoroutine(Object target, Object service, Object argument, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.target = target;
        this.service = service;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        int kind = this.kind;
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation completion = (Continuation) continuation;
        switch (kind) {
            case 0:
                JobCoroutine uploadRun = (JobCoroutine) create(coroutineScope, completion);
                Unit uploadResult = Unit.INSTANCE;
                uploadRun.invokeSuspend(uploadResult);
                return uploadResult;
            default:
                JobCoroutine printRun = (JobCoroutine) create(coroutineScope, completion);
                Unit printResult = Unit.INSTANCE;
                printRun.invokeSuspend(printResult);
                return printResult;
        }
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (kind) {
            case 0:
                return new JobCoroutine((ValladorApplication) target, (UploadJob) service, (JobParameters) argument, completion, 0);
            default:
                return new JobCoroutine((Ref.ObjectRef) target, (UsbManager) service, (byte[]) argument, completion, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;

        Object serviceValue = service;
        Object targetValue = target;
        Object argumentValue = argument;

        switch (kind) {
            case 0:
                JobParameters parameters = (JobParameters) argumentValue;
                JobService jobService = (UploadJob) serviceValue;
                ResultKt.throwOnFailure(result);
                boolean wantsReschedule;
                try {
                    wantsReschedule = ((ValladorApplication) targetValue).getInvoices().uploadPending();
                } catch (Throwable error) {
                    jobService.jobFinished(parameters, true);
                    throw error;
                }

                // uploadPending's boolean becomes the reschedule flag: true asks the system to run
                // the job again later.
                jobService.jobFinished(parameters, wantsReschedule);
                return unit;

            default:
                ResultKt.throwOnFailure(result);
                Ref.ObjectRef holder = (Ref.ObjectRef) targetValue;
                // The pair holds the UsbInterface first and the endpoint used for the bulk writes
                // second; null ends the task before the device is opened.
                Pair pair = usb.UsbPrinters.findPrinterInterface((UsbDevice) holder.element);
                if (pair == null) {
                    throw new PrinterException("The USB device cannot receive print data.",
                            "جهاز USB لا يستقبل بيانات الطباعة.");
                }
                Object usbInterface = pair.getFirst();
                UsbDeviceConnection connection = ((UsbManager) serviceValue).openDevice((UsbDevice) holder.element);
                if (connection == null) {
                    throw new PrinterException("The USB printer could not be opened.",
                            "تعذر فتح طابعة USB.");
                }
                try {
                    // force = true claims the interface even if a kernel driver holds it; a false
                    // return is reported as the printer being in use.
                    if (!connection.claimInterface((UsbInterface) usbInterface, true)) {
                        throw new PrinterException("The USB printer is in use.",
                                "طابعة USB قيد الاستخدام.");
                    }
                    // Send the data in chunks of at most 4096 bytes.
                    int i = 0;
                    while (true) {
                        byte[] bytes = (byte[]) argumentValue;
                        // An empty array returns here at once with no transfer, after the
                        // interface has been claimed.
                        if (i >= bytes.length) {
                            return unit;
                        }
                        // Example: 10000 bytes, all accepted, go out as 4096, 4096 and 1808. If a
                        // transfer sends fewer bytes than asked, i moves by that count and the
                        // next chunk resumes there. Each transfer may wait up to 5000 ms.
                        int chunk = Math.min(4096, bytes.length - i);
                        int sent = connection.bulkTransfer((UsbEndpoint) pair.getSecond(), bytes, i, chunk, 5000);
                        // A zero or negative count, as bulkTransfer gives on failure, ends the
                        // loop and raises the not-accepted error.
                        if (sent <= 0) {
                            break;
                        }
                        i += sent;
                    }
                    throw new PrinterException("The USB printer did not accept the data.",
                            "لم تستقبل طابعة USB البيانات.");
                } finally {
                    // The finally runs on every exit, including a failed claim or a thrown
                    // PrinterException, so the opened connection is always closed.
                    connection.releaseInterface((UsbInterface) usbInterface);
                    connection.close();
                }
        }
    }
}
