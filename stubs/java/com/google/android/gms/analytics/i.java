package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/** STAND-IN for the analytics library's exception parser: describes an exception in one line. */
public final class i {
    public i(Context context, Collection<String> additionalPackages) {
    }

    /** The description of the throwable, thrown on the named thread. */
    public String a(String threadName, Throwable throwable) {
        StackTraceElement[] trace = throwable.getStackTrace();
        return throwable.getClass().getSimpleName()
                + (trace.length > 0 ? " (@" + trace[0].getClassName() + ":" + trace[0].getMethodName()
                + ":" + trace[0].getLineNumber() + ")" : "")
                + " {" + threadName + "}";
    }
}
