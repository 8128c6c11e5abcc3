package com.dralerio.lagukenanganpanbers;

import android.os.AsyncTask;

/**
 * Base of the background tasks that a screen waits for behind its progress dialog and cancels with it.
 */
abstract class PendingTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
