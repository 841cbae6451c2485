/*
 * Moves source to target with UriUtils.moveFiles in doInBackground, reporting progress through a
 * MoveProgressListener, and then closes the activity's restore dialog in onPostExecute. That
 * dialog is dismissed only if it exists and is still showing.
 */
package com.jalrito.lock.hide.file.ui;

import app.media.UriUtils;

import task.BackgroundTask;

import java.io.File;

class RestoreTask extends BackgroundTask<Void>
{

	RestoreTask(final LockScreenActivity activity, final File source, final File target)
    {
		super();
        this.activity = activity;
		this.source = source;
		this.target = target;
    }

    final LockScreenActivity activity;

	final File source;

	final File target;

    @Override
    protected void onPostExecute(final Void result)
    {
        dismissProgress(result);
    }

    protected void dismissProgress(final Void result)
    {
        if (activity.getProgressDialog() != null && activity.getProgressDialog().isShowing())
		{
            activity.getProgressDialog().dismiss();
		}
    }

    @Override
    protected Void doInBackground()
    {
        UriUtils.moveFiles(activity.getApplicationContext(), source, target, true, new MoveProgressListener(this));
        return null;
    }

}
