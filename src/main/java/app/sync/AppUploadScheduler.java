/*
 * Keeps the background upload job in step with a setting and forwards update notices as
 * application events. Kind 0 takes a Boolean: it looks up pending job 1 in JobScheduler, cancels
 * it when uploads are off, and schedules it when they are on and it is missing. Kind 1 emits
 * "update-available" with a version string, and every other kind emits "update-progress" with an
 * Integer.
 */
package app.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.vallador.android.ValladorApplication;
import com.vallador.android.UploadJob;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Application callbacks: keeps the background upload job scheduled while uploads are enabled, and forwards update notices. */
public final class AppUploadScheduler implements Function1 {
    public final int kind;
    public final ValladorApplication application;

    public AppUploadScheduler(ValladorApplication application, int kind) {
        this.kind = kind;
        this.application = application;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0:
                Context context = application;
                boolean accepted = (Boolean) value;
                JobScheduler scheduler = context.getSystemService(JobScheduler.class);
                try {
                    // Checking for the pending job first makes repeated calls harmless: an
                    // existing job is left alone, so its timing is not reset, and an absent job is
                    // never cancelled.
                    boolean registered = scheduler.getPendingJob(1) != null;
                    if (!accepted && registered) {
                        scheduler.cancel(1);
                    }
                    if (accepted && !registered) {
                        // The job runs UploadJob on any network after at least one minute. It
                        // retries with exponential backoff that starts at one minute, and it is
                        // persisted, so it survives a reboot.
                        scheduler.schedule(new JobInfo.Builder(1,
                                new ComponentName(context, UploadJob.class))
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                .setMinimumLatency(TimeUnit.MINUTES.toMillis(1))
                                .setBackoffCriteria(TimeUnit.MINUTES.toMillis(1), JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                                .setPersisted(true)
                                .build());
                    }
                } catch (RuntimeException e) {
                    // A scheduler failure is only logged, and the callback still returns Unit, so
                    // the caller never sees the error and the job stays as it was.
                    QueryBuilder.logWarning("The background upload could not be arranged: ", e.getMessage(), "ValladorApplication");
                }
                return Unit.INSTANCE;
            case 1:
                String version = (String) value;
                application.events.emit("update-available", version);
                return Unit.INSTANCE;
            default:
                // Any kind other than 0 or 1 lands here, so the value must be an Integer or the
                // cast throws ClassCastException.
                Integer progress = (Integer) value;
                application.events.emit("update-progress", progress);
                return Unit.INSTANCE;
        }
    }
}
