/*
 * Sends Activity's managed-dialog calls back to the Activity class's own code instead of
 * ShadowActivity's handling of them. Each override builds a reflector over the real Activity from
 * the ManagedDialogs interface and calls the matching method on it. The shadow keeps no dialog
 * state of its own, so all bookkeeping stays inside the Activity.
 */
package com.dralerio.lagukenanganpanbers;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's Activity (registered for every run in robolectric.properties): Robolectric's ShadowActivity, whose
 * managed dialogs are run by the framework's own code, as on a device: showDialog prepares the dialog on every
 * call, and removeDialog and dismissDialog dismiss it.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    /**
     * Robolectric fills this with the Activity that the shadow belongs to, and every reflector
     * call uses it as its target.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, activity).removeDialog(id);
    }

    /** The framework's own methods. */
    @ForType(Activity.class)
    interface ManagedDialogs {

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
