package com.bridanix.fm.bridanix.models.player;

import a.a.a.a.g0;
import a.a.a.a.h;
import a.a.a.a.p0.o;
import a.a.a.a.w;
import a.a.a.a.y;

import android.util.Log;

import com.bridanix.fm.bridanix.BridanixApplication;

/**
 * Reports player errors and ignores every other player event.
 */
public class PlayerErrorListener implements y.a_2 {
    @Override
    public void p() {

    }

    @Override
    public void m(h error) {
        // Cases 2, 0 and 1 are logged under the names UNEXPECTED, SOURCE and RENDERER; any other
        // value is silently ignored.
        switch (error.a_5) {
            case 2:
                // something went wrong
                Log.e("ExoPlayerListener",
                        "error TYPE_UNEXPECTED: " + error.f().getMessage());
                BridanixApplication.getInstance().sendException(error);
                break;
            case 0:
                // ошибка связи
                Log.e("ExoPlayerListener",
                        "error TYPE_SOURCE: " + error.e().getMessage());
                BridanixApplication.getInstance().sendException(error);
                break;
            case 1:
                // ошибка декодирования
                Log.e("ExoPlayerListener",
                        "error TYPE_RENDERER: " + error.d().getMessage());
                BridanixApplication.getInstance().sendException(error);
                break;
        }
    }

    @Override
    public void l(g0 timeline, Object manifest, int reason) {

    }

    @Override
    public void c(w playbackParameters) {

    }

    @Override
    public void f(int state) {

    }

    @Override
    public void e(boolean playWhenReady) {

    }

    @Override
    public void D(boolean isLoading) {

    }

    @Override
    public void A(o trackGroups, a.a.a.a.r0.f_2 trackSelections) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }
}
