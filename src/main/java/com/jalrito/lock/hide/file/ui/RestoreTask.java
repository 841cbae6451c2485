package com.jalrito.lock.hide.file.ui;

import app.media.UriUtils;

import task.BackgroundTask;

import java.io.File;

class RestoreTask extends BackgroundTask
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
    protected void onPostExecute(final Object result)
    {
        final Void aResult = (Void) result;
        dismissProgress(aResult);
    }

    protected void dismissProgress(final Void result)
    {
        if (LockScreenActivity.getProgressDialog(this.activity) != null && LockScreenActivity.getProgressDialog(this.activity).isShowing())
		{
            LockScreenActivity.getProgressDialog(this.activity).dismiss();
		}
    }

    @Override
    protected Void doInBackground()
    {
        UriUtils.moveFiles(activity.getApplicationContext(), source, target, true, new MoveProgressListener(this));
        return null;
    }

}
