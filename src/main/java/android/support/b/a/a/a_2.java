package android.support.b.a.a;

import android.os.SystemClock;
import android.util.Log;

/**
 * The project's own small logger: each a() logs a numbered mark under the tag, with the time
 * since the logger was made.
 */
public class a_2 {

    private final String tag;
    private final long start = SystemClock.elapsedRealtime();
    private int marks = 0;

    public a_2(String tag) {
        this.tag = tag;
    }

    public void a() {
        marks++;
        Log.d(tag, "mark " + marks + " at " + (SystemClock.elapsedRealtime() - start) + " ms");
    }
}
