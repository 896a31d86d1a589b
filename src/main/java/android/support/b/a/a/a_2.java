package android.support.b.a.a;

import android.util.Log;

/**
 * The project's own small logger: each a() logs a mark under the tag.
 */
public class a_2 {

    private final String tag;

    public a_2(String tag) {
        this.tag = tag;
    }

    public void a() {
        Log.d(tag, "mark");
    }
}
