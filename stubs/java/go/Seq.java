// Stand-in for the native core's go.Seq. The real class binds the Go runtime of the native
// Xray core to Android; this plain Java stand-in only keeps the application context.
package go;

import android.content.Context;

public final class Seq {
    private static volatile Context context;

    private Seq() {
    }

    public static void setContext(Context context) {
        Context application = context.getApplicationContext();
        Seq.context = application != null ? application : context;
    }
}
