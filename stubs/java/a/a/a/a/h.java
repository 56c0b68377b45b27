package a.a.a.a;

import java.io.IOException;

/**
 * STAND-IN for the media player library's playback exception. Field a_5 is the type: 0 source,
 * 1 renderer, 2 unexpected.
 */
public final class h extends Exception {
    public final int a_5;

    private h(int type, Throwable cause) {
        super(cause);
        a_5 = type;
    }

    public static h source(IOException cause) {
        return new h(0, cause);
    }

    public static h unexpected(RuntimeException cause) {
        return new h(2, cause);
    }

    /** The renderer's exception. */
    public Exception d() {
        return (Exception) getCause();
    }

    /** The source's exception. */
    public IOException e() {
        return (IOException) getCause();
    }

    /** The unexpected exception. */
    public RuntimeException f() {
        return (RuntimeException) getCause();
    }
}
