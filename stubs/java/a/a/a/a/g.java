package a.a.a.a;

import android.content.Context;

/** STAND-IN for the media player library's DefaultRenderersFactory: the player renders nothing. */
public class g {
    final Context context;

    public g(Context context) {
        this.context = context;
    }
}
