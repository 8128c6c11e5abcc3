package com.dralerio.lagukenanganpanbers;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast. No track-info fields are changed.
 */
final class Audio612195$19 implements Runnable {
    Audio612195$19(Audio612195 audio612194) {
        super();
        this$0 = audio612194;
    }
    final Audio612195 this$0;

    // Called if we fail to get the track info.
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
