// Stand-in for androidx.core's ContextCompat (androidx.core is an AAR that Maven leaves off the
// class path here): the colour lookup the app calls.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
