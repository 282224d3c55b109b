package app.sync;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import k.U_2;
import k.X_2;
import k.Y;
import tasksupport.ProgressCallback;

/**
 * Serves two unrelated uses through two constructors. The field names fit only the progress use.
 */
public final class ProgressTracker {
    public final Object callback;
    public int companyName;
    public Object naturalChars;
    public int totalCompanies;

    public ProgressTracker(int totalCompanies, ProgressCallback progressCallback) {
        this.totalCompanies = totalCompanies;
        this.callback = progressCallback;
        // Counting starts at 1, so the first report already counts one company.
        this.companyName = 1;
        this.naturalChars = "";
    }

    public void advance(int count) throws JSONException {
        this.companyName += count;
        report();
    }

    public void increment() throws JSONException {
        this.companyName++;
        report();
    }

    public void report() throws JSONException {
        ProgressCallback progressCallback = (ProgressCallback) this.callback;
        // Integer percentage capped at 100: 3 of 8 gives 37. A totalCompanies of 0 throws
        // ArithmeticException.
        JSONObject progress = new JSONObject().put("percentage", Math.min(100, (this.companyName * 100) / this.totalCompanies)).put("company_name", (String) this.naturalChars);
        progressCallback.onProgress(progress);
    }

    public void post2() {
        // The report task is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new BackgroundTask(6, this));
    }

    /**
     * Here naturalChars holds the Y, totalCompanies the weight, companyName the style, and
     * callback the view reference.
     */
    public ProgressTracker(Y holder, int weight, int style, WeakReference textViewReference) {
        this.naturalChars = holder;
        this.totalCompanies = weight;
        this.companyName = style;
        this.callback = textViewReference;
    }

    // Applies a loaded typeface to the referenced view, posting the change while it is attached.
    public void applyTypeface(Typeface typeface) {
        int weight;
        // The weight is applied only on API 28 or newer and when it is not -1. Bit value 2 of
        // style is passed as the flag.
        if (Build.VERSION.SDK_INT >= 28 && (weight = this.totalCompanies) != -1) {
            typeface = X_2.a(typeface, weight, (this.companyName & 2) != 0);
        }
        Y holder = (Y) this.naturalChars;
        Reference reference = (WeakReference) this.callback;
        // Nothing is applied unless holder.m is set.
        if (holder.m) {
            holder.l = typeface;
            TextView textView = (TextView) reference.get();
            // A view that has been collected is skipped silently.
            if (textView != null) {
                if (textView.isAttachedToWindow()) {
                    int style = holder.j;
                    textView.post(new U_2(textView, typeface, style));
                } else {
                    textView.setTypeface(typeface, holder.j);
                }
            }
        }
    }
}
