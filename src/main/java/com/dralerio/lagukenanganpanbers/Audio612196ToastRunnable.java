/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast,
 * leaving the track fields untouched.
 */
package com.dralerio.lagukenanganpanbers;

import android.widget.Toast;

final class Audio612196ToastRunnable implements Runnable {

	final Audio612196 activity;

	Audio612196ToastRunnable(Audio612196 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
