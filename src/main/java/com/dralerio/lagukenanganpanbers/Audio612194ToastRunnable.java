/*
 * Runnable posted when Audio612194 cannot get a track's info; it closes dialog 3 and tells the
 * user with a long toast.
 */
package com.dralerio.lagukenanganpanbers;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast. No track-info fields are changed.
 */
final class Audio612194ToastRunnable implements Runnable {
    Audio612194ToastRunnable(Audio612194 activity) {
        this.activity = activity;
    }
    final Audio612194 activity;

    // Called if we fail to get the track info.
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
