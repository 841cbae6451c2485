/*
 * Relays move progress from UriUtils.moveFiles to the restore dialog owned by LockScreenActivity,
 * which it reaches through the RestoreTask it was created for. Each callback posts its work with
 * runOnUiThread, because the move runs inside RestoreTask.doInBackground, off the main thread, and
 * the dialog must be updated on the main thread.
 */
package com.jalrito.lock.hide.file.ui;

import android.app.Activity;

import com.jalrito.lockhide.file.R;

import app.media.MediaUtils;
import media.MoveProgress;
import app.media.UriUtils;

import java.io.File;

class MoveProgressListener implements UriUtils.MoveListener
{

	MoveProgressListener(final RestoreTask restoreTask)
	{
		this.restoreTask = restoreTask;
	}

	private final RestoreTask restoreTask;

	private void showMoveMessage(final MoveProgress moveProgress, final File target)
	{
		restoreTask.activity.getProgressDialog().setContent(
				restoreTask.activity.getString(R.string.move_file,
						new File(moveProgress.sourcePath()).getName(),
						new File(moveProgress.sourcePath()).getParent(),
						target.getAbsolutePath()));
	}

	private void showProgressSizes(final MoveProgress moveProgress)
	{
		// Byte counts go through MediaUtils.bytesToMb to fit the dialog's MB number format, and
		// this maximum replaces the placeholder set in startRestoreTask.
		restoreTask.activity.getProgressDialog().setMaxProgress(MediaUtils.bytesToMb(moveProgress.totalBytes()));
		restoreTask.activity.getProgressDialog().setProgress(MediaUtils.bytesToMb(moveProgress.copiedBytes()));
	}

	@Override
	public void onSizesKnown(final MoveProgress moveProgress)
	{
		restoreTask.activity.runOnUiThread(() -> {
			showProgressSizes(moveProgress);
		});
	}

	@Override
	public void onFileMoved(final MoveProgress moveProgress)
	{
		// update UI
		final Activity activity = restoreTask.activity;
		final File target = this.restoreTask.target;
		activity.runOnUiThread(() -> {
			showMoveMessage(moveProgress, target);
		});
	}
}
