/*
 * Gives the app's label as a title: from its string resource when there is one, otherwise from the
 * package manager.
 */
package com.dralerio.lagukenanganpanbers;

import android.content.Context;

/**
 * The app's label, used where a screen has no other title to show.
 */
final class ContextHelper {

    private ContextHelper() {
    }

    /** The string resource of the app's label, 0 when the label is no resource. */
    static int getDefaultTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's label: the string titleId (from getDefaultTitleId), or the label as the system gives it. */
    static String getDefaultTitle(Context context, int titleId) {
        // Both 0 and -1 mean no resource and fall through to loadLabel.
        if (titleId != 0 && titleId != -1) {
            return context.getString(titleId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
