/*
 * Counts finished steps and passes a percentage, capped at 100, and the current company name to a
 * callback, either at once from advance and increment or through post, which queues a task built
 * from this tracker on the main thread.
 */
package app.sync;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

/**
 * The field names fit only the progress use.
 */
public final class ProgressTracker {
    public final Object callback;
    public int doneCount;
    public Object companyName;
    public int totalCompanies;

    public ProgressTracker(int totalCompanies, Function1 progressCallback) {
        this.totalCompanies = totalCompanies;
        this.callback = progressCallback;
        // Counting starts at 1, so with totalCompanies 4 the first increment reports 2 × 100 / 4 =
        // 50.
        this.doneCount = 1;
        this.companyName = "";
    }

    public void advance(int count) throws JSONException {
        this.doneCount += count;
        report();
    }

    public void increment() throws JSONException {
        this.doneCount++;
        report();
    }

    public void report() throws JSONException {
        Function1 progressCallback = (Function1) this.callback;
        // Integer division truncates before the cap: 1 of 3 gives 33, and 5 of 4 gives 125,
        // reported as 100.
        JSONObject progress = new JSONObject().put("percentage", Math.min(100, (this.doneCount * 100) / this.totalCompanies)).put("company_name", (String) this.companyName);
        progressCallback.invoke(progress);
    }

    public void post() {
        new Handler(Looper.getMainLooper()).post(new BackgroundTask(6, this));
    }
}
