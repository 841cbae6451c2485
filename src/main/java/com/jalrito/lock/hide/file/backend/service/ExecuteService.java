/*
 * Runs one hide or unhide job per intent, moving files between their visible location and a hide
 * folder and keeping two databases in step: active files and hidden files. onHandleIntent reads
 * the action, type and ids from the extras, builds the file list, and calls hideFiles or
 * unhideFiles. A finally block then either removes media store rows or rescans the new locations,
 * and a summary bundle with code 1232 goes to the caller's ResultReceiver. During each move,
 * percent updates go out with code 1230 and per-file completion with code 1231. results, fileType
 * and resultTitle are instance state that every helper reads; they are reset at the start of each
 * intent.
 */
package com.jalrito.lock.hide.file.backend.service;

import app.hidefile.FileScanner;
import app.hidefile.HideFileDbUtils;
import app.hidefile.FileType;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Log;

import com.jalrito.lock.hide.file.db.ActiveFile;
import com.jalrito.lock.hide.file.db.HideFile;
import com.jalrito.lock.hide.file.utils.SecurityMediaActivity;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.MainApplication;

import androidx.core.app.NotificationCompat;

import app.media.UriUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import log.Logger;

import app.hidefile.ActiveFileQueries;
import app.hidefile.HideFileUtils;
import app.media.FileNameCodec;

/**
 * IntentService queues intents, so jobs run one after another on its worker thread, never in
 * parallel within one instance.
 */
public class ExecuteService extends IntentService {

    /**
     * Taken from the INTENT_RECEIVER extra of each job; the final summary send in onHandleIntent
     * has no null check, so callers must supply it.
     */
    private ResultReceiver resultReceiver;
    /**
     * Prefix of every "i/n" progress title; reassigned by unhideFiles and replaced by the success
     * text before the summary is sent.
     */
    private String resultTitle = "";
    /**
     * One entry per processed file, success or failure. countSucceeded, scanMediaFiles and
     * removeMediaEntries read it, and it is sent whole to the caller or to SecurityMediaActivity.
     */
    private ArrayList<FileResult> results = new ArrayList<>();
    /**
     * Assigned only inside updateNotification, so onDestroy cancels the notification only if
     * progress was ever shown that way.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so it is shared by all instances and is never reset here. While true, percent
     * updates go to the notification instead of the receiver, and several result sends and some
     * failure entries are skipped.
     */
    public static boolean cancelled;
    /**
     * Compared against the FileType constants to pick strings, media URIs and metadata copying;
     * any unmatched value, null included, falls into the "other" branches.
     */
    private String fileType;
    /**
     * Denominator of the summary title: files actually loaded, which can be fewer than the ids
     * requested.
     */
    private int totalCount;

    public ExecuteService() {
        // Name of the worker thread IntentService creates.
        super("com.jalrito.lockhide.file");
    }

    /**
     * Unmatched types get the other_has_exist message.
     */
    private String buildExistsError() {
        String error;
        if (FileType.typeVideo.equals(fileType)) {
            error = getString(R.string.error) + ": " + getString(R.string.video_has_exist);
        } else if (FileType.typePhoto.equals(fileType)) {
            error = getString(R.string.error) + ": " + getString(R.string.photo_has_exist);
        } else if (FileType.typeDocument.equals(fileType)) {
            error = getString(R.string.error) + ": " + getString(R.string.document_has_exist);
        } else if (FileType.typeAudio.equals(fileType)) {
            error = getString(R.string.error) + ": " + getString(R.string.audio_has_exist);
        } else {
            error = getString(R.string.error) + ": " + getString(R.string.other_has_exist);
        }

        return error;
    }

    private String buildNoSpaceError() {
        String error;
        error = getString(R.string.error) + ": " + getString(R.string.no_space_available);
        return error;
    }

    private String buildFilenameTooLongError() {
        String error;
        error = getString(R.string.error) + ": " + getString(R.string.filename_too_long);
        return error;
    }

    /**
     * Produces "<error>: <filename> <has_not_exist>", with the name placed between the two
     * resource strings.
     */
    private String buildNotExistError(String filename) {
        String error;
        error = getString(R.string.error) + ": " + filename + " " + getString(R.string.has_not_exist);

        return error;
    }

    /**
     * Numerator of the summary title. For example, five files loaded with three moved gives
     * "…3/5". Because some failures are skipped while cancelled, the result count can also be
     * lower than the total.
     */
    private int countSucceeded() {
        int count = 0;
        for (FileResult result : results) {
            if (result.isSuccess()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The builder is created once per service instance, and later calls only change the progress.
     * The title therefore stays whatever getProcessText returned on the first call, and fileName
     * is only logged. Any exception is recorded and swallowed so that a notification problem never
     * interrupts a copy.
     */
    private void updateNotification(int progress, String fileName) {
        Logger.i("updateNotification" + progress + " " + fileName);
        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationBuilder == null) {
                String channelId = "foreground_screen.recorder.success"; // The id of the channel.
                String channelName = "Name"; // The user-visible name of the channel.
                // Channels exist only from Android O; on older versions NotificationCompat ignores
                // the channel id passed to the builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
                } else {
                    notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "foreground_screen.recorder.success");
                }

                notificationBuilder.setSmallIcon(R.drawable.ic_av_play_circle_video).setContentTitle(getProcessText())
                        .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                        .setContentText(getString(R.string.please_wait));

                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            }
            // A maximum of 100 matches the 0–100 percent that the copy loops compute.
            notificationBuilder.setProgress(100, progress, false);
            Notification notification = notificationBuilder.build();
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
            // The fixed id 10 makes each call replace the previous notification, and onDestroy
            // cancels that same id.
            notificationManager.notify(10, notification);
        } catch (Exception e) {
            MainApplication.recordException(e);
        }

    }

    /**
     * Called only after unhiding, where successful results hold destination paths, so this asks
     * the media scanner to index the restored files. With no successes it returns without starting
     * a scan. The callback only logs.
     */
    public void scanMediaFiles() {
        List<String> paths = new ArrayList<String>();
        for (FileResult result : results) {
            if (result.isSuccess()) {
                paths.add(result.getPath());
            }
        }
        if (paths.size() == 0)
            return;
        String[] files = paths.toArray(new String[0]);
        MediaScannerConnection.scanFile(getApplicationContext(), files, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Logger.i("SCAN COMPLETED: " + path);
            }
        });
    }

    /**
     * Serves as the notification title and as the initial prefix of the job's progress titles.
     */
    public String getProcessText() {
        if (FileType.typeVideo.equals(fileType)) {
            return getResources().getString(R.string.process_video);
        } else if (FileType.typePhoto.equals(fileType)) {
            return getResources().getString(R.string.process_photo);
        } else if (FileType.typeDocument.equals(fileType)) {
            return getResources().getString(R.string.process_document);
        } else if (FileType.typeAudio.equals(fileType)) {
            return getResources().getString(R.string.process_audio);
        } else {
            return getResources().getString(R.string.process_other);
        }
    }

    /**
     * Prefix of the summary title after a HIDE job.
     */
    public String getHideSuccessText() {
        if (FileType.typeVideo.equals(fileType)) {
            return getResources().getString(R.string.hide_success_videos);
        } else if (FileType.typePhoto.equals(fileType)) {
            return getResources().getString(R.string.hide_success_photos);
        } else if (FileType.typeDocument.equals(fileType)) {
            return getResources().getString(R.string.hide_success_documents);
        } else if (FileType.typeAudio.equals(fileType)) {
            return getResources().getString(R.string.hide_success_audios);
        } else {
            return getResources().getString(R.string.hide_success_others);
        }
    }

    /**
     * Prefix of the summary title after an UNHIDE job.
     */
    public String getUnhideSuccessText() {
        if (FileType.typeVideo.equals(fileType)) {
            return getResources().getString(R.string.unhide_success_videos);
        } else if (FileType.typePhoto.equals(fileType)) {
            return getResources().getString(R.string.unhide_success_photos);
        } else if (FileType.typeDocument.equals(fileType)) {
            return getResources().getString(R.string.unhide_success_documents);
        } else if (FileType.typeAudio.equals(fileType)) {
            return getResources().getString(R.string.unhide_success_audios);
        } else {
            return getResources().getString(R.string.unhide_success_others);
        }
    }

    /**
     * Collection that removeMediaEntries queries. From Q the external-volume collection is
     * requested by name. Documents and other types return null because they have no media table
     * here.
     */
    public Uri getMediaContentUri() {
        if (FileType.typeVideo.equals(fileType)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);

            } else {
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
        } else if (FileType.typeAudio.equals(fileType)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);

            } else {
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
        } else if (FileType.typePhoto.equals(fileType)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);

            } else {
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
        }

        return null;

    }

    /**
     * Base for the per-row delete URIs. It is the legacy external URI for all Android versions,
     * and null for documents and other types.
     */
    public Uri getMediaExternalUri() {
        if (FileType.typeVideo.equals(fileType)) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (FileType.typeAudio.equals(fileType)) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (FileType.typePhoto.equals(fileType)) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        return null;

    }

    /**
     * For each file, the target path is checked against the hidden-files database first, then
     * against the disk. The source is moved by rename if possible, or else copied with progress
     * reports. On success a HideFile row is built from the new file, and the active row is
     * deleted. index is 1-based for the "i/n" titles, and results is appended to as it goes.
     */
    public void hideFiles(Context context, List<ActiveFile> activeFiles, String hideFolderPath) throws IOException, InterruptedException {
        int index = 0;
        for (ActiveFile activeFile : activeFiles) {
            index++;
            // With hideFolderPath "/h" the target is "/h/" + encodeName(title) + ".hf"; the title
            // is encoded, not the path.
            final String hideFileString = hideFolderPath + File.separator + FileNameCodec.encodeName(activeFile.getTitle()) + ".hf";
            Logger.i("hideFileString: " + hideFileString);
            // The database check comes first, so a path already recorded as hidden fails with the
            // exists error even when no file is on disk.
            List<HideFile> queryFile = HideFileDbUtils.queryByFilePath(context, hideFileString);
            if (queryFile.size() <= 0) {

                File src = new File(activeFile.getFilePath());
                File dst = new File(hideFileString);
                long start = System.currentTimeMillis();
                // An existing target is never overwritten. While cancelled, this failure is not
                // even recorded.
                if (dst.exists()) {
                    Logger.e("ERROR dst video exist : \n" + src.getAbsolutePath() + " \nTo : " + dst.getAbsolutePath());
                    if (!cancelled) {
                        results.add(new FileResult(activeFile.getTitle(), activeFile.getFilePath(), false, buildExistsError()));
                    }
                } else if (src.exists()) {

                    // A true result means the file is already moved, so the copy, progress reports
                    // and source deletion are all skipped.
                    boolean status = UriUtils.renameFile(src, dst, getApplicationContext());
                    if (status) {
                        Logger.i("moveIn video success : \n" + src.getAbsolutePath() + " \nTo : " + dst.getAbsolutePath());
                    } else {
                        long totalBytesRead = 0;
                        // Read once before copying. It drives the percent and the final length
                        // check that decides whether the source is deleted.
                        long fileSize = src.length();
                        int percentSent = 0;

                        // rename was not possible, so copy the content stream by stream
                        InputStream in = UriUtils.openInputStream(src, getApplicationContext());

                        OutputStream out = null;
                        try {
                            // Any failure to open the target is reported as a too-long filename.
                            // The result is recorded even when cancelled, and the loop moves on
                            // without touching the source.
                            out = UriUtils.openOutputStream(dst, getApplicationContext());
                        } catch (Exception e) {
                            in.close();
                            results.add(new FileResult(activeFile.getTitle(), activeFile.getFilePath(), false, buildFilenameTooLongError()));
                            if (!cancelled) {
                                Bundle bundle = new Bundle();
                                bundle.putString("INTENT_RESULT_TITLE", resultTitle + " " + index + "/" + activeFiles.size());
                                bundle.putString("INTENT_RESULT_MESSAGE", activeFile.getTitle());
                                resultReceiver.send(1231, bundle);
                            }
                            continue;
                        }

                        byte[] buf = new byte[8192];

                        try {
                            int len;
                            // A zero-length source returns -1 on the first read, so the percent
                            // division is never reached with fileSize 0.
                            while ((len = in.read(buf)) > 0) {
                                totalBytesRead += len;
                                // Multiplied as a long to avoid int overflow on large files. For
                                // example, 24576 bytes of 1000000 gives 2457600/1000000 = 2
                                // percent.
                                int percent = (int) ((totalBytesRead * 100) / fileSize);
                                // Sends only when the whole percent rises, so each file produces
                                // at most about 100 progress messages rather than one per 8 KB
                                // buffer.
                                if (percent > percentSent) {
                                    percentSent = percent;
                                    if (!cancelled) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("INTENT_RESULT_PROGRESS", percentSent);
                                        bundle.putLong("INTENT_RESULT_CURRENT_FILE", totalBytesRead);
                                        bundle.putLong("INTENT_RESULT_LENGTH_FILE", fileSize);
                                        bundle.putString("INTENT_RESULT_TITLE", resultTitle + " " + index + "/" + activeFiles.size());
                                        bundle.putString("INTENT_RESULT_MESSAGE", activeFile.getTitle());
                                        resultReceiver.send(1230, bundle);
                                    } else {
                                        updateNotification(percentSent, activeFile.getTitle());
                                    }
                                }
                                out.write(buf, 0, len);
                            }
                        } catch (Exception ex) {
                            MainApplication.recordException(ex);
                            String error = ex.getMessage();
                            if (ex instanceof IOException) {
                                error = buildNoSpaceError();
                            }
                            UriUtils.describeFile(dst, getApplicationContext());

                            results.add(new FileResult(activeFile.getTitle(), activeFile.getFilePath(), false, error));

                            if (!cancelled) {
                                Bundle bundle = new Bundle();
                                bundle.putString("INTENT_RESULT_TITLE", resultTitle + " " + index + "/" + activeFiles.size());
                                bundle.putString("INTENT_RESULT_MESSAGE", activeFile.getTitle());
                                resultReceiver.send(1231, bundle);
                            }

                            // skip to the next file
                            continue;

                        } finally {
                            in.close();
                            out.close();
                        }
                        // Waits half a second after closing before the target is inspected.
                        Thread.sleep(500);
                        if (dst.exists()) {
                            Logger.i("file success follow move : \n" + src.getAbsolutePath() + " \nTo : " + dst.getAbsolutePath() + UriUtils.describeFile(src, getApplicationContext()));
                        }
                        // The source is removed only when the copy's length equals the length read
                        // before copying; otherwise it is left in place.
                        if (dst.length() == fileSize) {
                            UriUtils.deleteFile(src, getApplicationContext());
                        }

                    }
                    // The success entry stores the old source path. removeMediaEntries later uses
                    // that path to find the media store rows to delete.
                    results.add(new FileResult(activeFile.getTitle(), activeFile.getFilePath(), true, ""));
                    if (!cancelled) {
                        Bundle bundle = new Bundle();
                        bundle.putString("INTENT_RESULT_TITLE", resultTitle + " " + index + "/" + activeFiles.size());
                        bundle.putString("INTENT_RESULT_MESSAGE", activeFile.getTitle());
                        resultReceiver.send(1231, bundle);
                    }

                    Logger.i("Benchmark moveIn file" + (System.currentTimeMillis() - start));

                    HideFile hideFile = new HideFile();
                    // The row describes the new .hf file. Video and audio metadata are then copied
                    // from the active record, because the encoded file may no longer be readable
                    // as media.
                    HideFileUtils.fillHideFileInfo(hideFile, dst, fileType);

                    if (FileType.typeVideo.equals(fileType)) {
                        HideFileUtils.copyVideoInfo(hideFile, activeFile);
                    } else if (FileType.typeAudio.equals(fileType)) {
                        HideFileUtils.copyAudioInfo(hideFile, activeFile);
                    }
                    // "Other" files come from raw paths in onHandleIntent, not from the active
                    // database, so there is no active row to delete.
                    if (!FileType.typeOther.equals(fileType)) {
                        ActiveFileQueries.deleteById(context, activeFile.getId());
                    }


                    // Checked again just before insert. A duplicate is recorded as an exception
                    // rather than inserted a second time.
                    List<HideFile> existingFiles = HideFileDbUtils.queryByFilePath(context, hideFile.getFilePath());
                    if (existingFiles.size() <= 0) {
                        HideFileDbUtils.insertFile(context, hideFile);
                    } else {
                        MainApplication.recordException(new Exception("add hide 2 twice"));
                    }


                } else {
                    // Source missing on disk: this is logged, and the failure is recorded only
                    // when not cancelled.
                    String message = "ERROR move file not exist : \n" + src.getAbsolutePath() + " \nTo : " + dst.getAbsolutePath();
                    Log.e("com.jalrito.lockhide.file", message);

                    if (!cancelled) {
                        results.add(new FileResult(activeFile.getTitle(), activeFile.getFilePath(), false, buildNotExistError(src.getName())));
                    }
                }


            } else {
                // Recorded regardless of the cancelled flag, unlike the disk-side failures above.
                Logger.e("ERROR:  file exist in db " + activeFile.getFilePath());
                results.add(new FileResult(activeFile.getTitle(), activeFile.getFilePath(), false, buildExistsError()));
            }

        }
    }

    /**
     * Runs after hiding and deletes the media store rows whose data column matches the old path of
     * a successful hide, so gallery apps stop listing the moved files. Each matching row is then
     * deleted by id. On Q and later, a RecoverableSecurityException hands the whole result list to
     * SecurityMediaActivity. Any other exception is only recorded.
     */
    public void removeMediaEntries() {

        try {
            List<String> paths = new ArrayList<String>();
            for (FileResult result : results) {
                if (result.isSuccess()) {
                    Logger.i("removeMedia" + result.getPath());
                    paths.add(result.getPath());
                }
            }


            // _id has the same column name in every media table, so the Images constant works for
            // video and audio too.
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE};
            if (paths.size() == 0)
                return;
            String[] selectionArgs = paths.toArray(new String[0]);
            StringBuilder select = new StringBuilder();
            for (String selectionArg : selectionArgs) {
                // Adds " OR " only between terms. Two paths give "_data=? OR _data=?", one
                // placeholder per selectionArgs entry.
                if (!select.toString().equals("")) {
                    select.append(" OR ");
                }
                select.append(MediaStore.Files.FileColumns.DATA);
                select.append("=?");
            }
            Uri mediaContentUri = getMediaContentUri();
            // A null cursor or a null collection URI ends in an exception that the outer catch
            // records, so the hide job still completes.
            Cursor c = getContentResolver().query(mediaContentUri, projection, select.toString(), selectionArgs, null);
            try {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    Logger.i("TITLE%s", c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.TITLE)));

                    int id = c.getInt(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
                    // Each row is deleted through the legacy external URI plus the id read from
                    // the queried collection.
                    Uri deleteUri = ContentUris.withAppendedId(getMediaExternalUri(), id);
                    getContentResolver().delete(deleteUri, null, null);
                }
            } finally {
                c.close();
            }
        } catch (Exception ex) {
            // The SDK check comes before the instanceof because RecoverableSecurityException
            // exists only from Q.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ex instanceof RecoverableSecurityException) {
                Intent intent = new Intent(ExecuteService.this, SecurityMediaActivity.class);
                intent.putParcelableArrayListExtra("INTENT_RESULT_FILE_MESSAGE_OBJECT", results);
                intent.putExtra("TYPE_FILE", fileType);
                // NEW_TASK is required to start an activity from a service context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            } else {
                MainApplication.recordException(ex);

            }
        }
    }

    public void broadcastMediaScan(String folder) {
        try {
            Uri uri = Uri.parse("file://" + folder);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            sendBroadcast(intent);
        } catch (Exception x) {
            Log.e("com.jalrito.lockhide.file", "Error : " + x.getMessage());
        }
    }

    /**
     * Mirrors hideFiles in reverse: each hidden file goes back to destFolder under its stored
     * title, by rename or copy. On success an active row is recreated for media types and the
     * hidden row is deleted. The directory test is repeated per file, and a non-directory
     * destFolder produces no result entries at all. Unlike hideFiles, its failures are recorded
     * even while cancelled.
     */
    public void unhideFiles(Context context, List<HideFile> hideFiles, File destFolder) throws IOException, InterruptedException {
        int index = 0;
        for (HideFile hideFile : hideFiles) {
            index++;
            if (destFolder.isDirectory()) {
                String filename = hideFile.getTitle();
                File src = new File(hideFile.getFilePath());
                // Uses the stored plain title, so destFolder "/m" and title "a.mp4" give
                // "/m/a.mp4".
                File dst = new File(destFolder.getAbsoluteFile() + File.separator + filename);
                if (!dst.exists()) {
                    long start = System.currentTimeMillis();
                    if (src.exists()) {
                        boolean status = UriUtils.renameFile(src, dst, getApplicationContext());
                        if (status) {
                            Logger.i("file success follow renameTo : \n" + src.getAbsolutePath() + " \nTo : " + dst.getAbsolutePath());
                        } else {
                            long totalBytesRead = 0;
                            long fileSize = src.length();
                            int percentSent = 0;

                            InputStream in = UriUtils.openInputStream(src, getApplicationContext());

                            // An exception while opening the output is not caught per file here.
                            // It closes the input, leaves unhideFiles and ends the batch, but the
                            // finally block in onHandleIntent still scans whatever succeeded.
                            OutputStream out;
                            try {
                                out = UriUtils.openOutputStream(dst, getApplicationContext());
                            } catch (IOException e) {
                                in.close();
                                throw e;
                            }

                            byte[] buf = new byte[8192];

                            try {
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                    totalBytesRead += len;
                                    int percent = (int) ((totalBytesRead * 100) / fileSize);
                                    if (percent > percentSent) {

                                        percentSent = percent;
                                        if (!cancelled) {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("INTENT_RESULT_PROGRESS", percentSent);
                                            bundle.putLong("INTENT_RESULT_CURRENT_FILE", totalBytesRead);
                                            bundle.putLong("INTENT_RESULT_LENGTH_FILE", fileSize);
                                            // The assignment inside the call also overwrites
                                            // resultTitle with the process text and index;
                                            // onHandleIntent replaces it again before the summary.
                                            bundle.putString("INTENT_RESULT_TITLE", resultTitle = getProcessText() + " " + index + "/" + hideFiles.size());
                                            bundle.putString("INTENT_RESULT_MESSAGE", hideFile.getTitle());
                                            resultReceiver.send(1230, bundle);
                                        } else {
                                            updateNotification(percentSent, hideFile.getTitle());
                                        }
                                    }
                                    out.write(buf, 0, len);

                                }
                            } catch (Exception ex) {
                                // The same error mapping as hiding, but the exception is not
                                // recorded.
                                String error = ex.getMessage();
                                if (ex instanceof IOException) {
                                    error = buildNoSpaceError();
                                }
                                UriUtils.describeFile(dst, getApplicationContext());
                                results.add(new FileResult(hideFile.getTitle(), dst.getAbsolutePath(), false, error));
                                if (!cancelled) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("INTENT_RESULT_TITLE", resultTitle = getProcessText() + " " + index + "/" + hideFiles.size());
                                    bundle.putString("INTENT_RESULT_MESSAGE", hideFile.getTitle());
                                    resultReceiver.send(1231, bundle);
                                }
                                // skip to the next file
                                continue;

                            } finally {
                                in.close();
                                out.close();
                            }
                            // Waits half a second after closing, as in hideFiles, before checking
                            // the target.
                            Thread.sleep(500);
                            if (dst.exists()) {
                                Logger.i("file success follow move : \n" + src.getAbsolutePath() + " \nTo : " + dst.getAbsolutePath());
                                UriUtils.describeFile(src, getApplicationContext());
                            }
                            // The hidden source is deleted only when the restored copy has the
                            // full length.
                            if (dst.length() == fileSize) {
                                UriUtils.deleteFile(src, getApplicationContext());
                            }
                        }

                        // Stores the destination path, which scanMediaFiles then passes to the
                        // media scanner.
                        results.add(new FileResult(hideFile.getTitle(), dst.getAbsolutePath(), true, ""));
                        if (!cancelled) {
                            Bundle bundle = new Bundle();
                            bundle.putString("INTENT_RESULT_TITLE", resultTitle = getProcessText() + " " + index + "/" + hideFiles.size());
                            bundle.putString("INTENT_RESULT_MESSAGE", hideFile.getTitle());
                            resultReceiver.send(1231, bundle);
                        }

                        Logger.i("Benmark move file" + (System.currentTimeMillis() - start));

                        // Only media types get an active row again, with video or audio metadata
                        // copied back from the hidden record. An existing row at that path is kept
                        // and only logged.
                        if (!FileType.typeOther.equals(fileType)) {
                            ActiveFile activeFile = new ActiveFile();
                            FileScanner.fillFileInfo(activeFile, dst);
                            if (FileType.typeVideo.equals(fileType)) {
                                FileScanner.copyVideoInfo(activeFile, hideFile);
                            } else if (FileType.typeAudio.equals(fileType)) {
                                FileScanner.copyAudioInfo(activeFile, hideFile);
                            }
                            List<ActiveFile> queryFile = ActiveFileQueries.getFilesByPath(context, activeFile.getFilePath());
                            if (queryFile.size() <= 0) {
                                ActiveFileQueries.insertFile(context, activeFile);
                            } else {
                                Log.e("com.jalrito.lockhide.file", "file exist in db " + activeFile.getFilePath());
                            }
                        }
                        // The hidden row is removed after any successful move, whether or not an
                        // active row was inserted.
                        HideFileDbUtils.deleteById(context, hideFile.getId());


                    } else {
                        String message = "ERROR move file not exist : \n" + src.getAbsolutePath() + " \nTo : " + dst.getAbsolutePath();
                        Logger.e(message);
                        results.add(new FileResult(filename, dst.getAbsolutePath(), false, buildNotExistError(src.getName())));
                    }
                } else {
                    // The target already exists in destFolder, so nothing is moved and the hidden
                    // file stays as it is.
                    Log.e("com.jalrito.lockhide.file", "ERROR: video file exist in db " + filename);
                    results.add(new FileResult(filename, dst.getAbsolutePath(), false, buildExistsError()));
                }
            }
        }

    }

    /**
     * Clears the progress notification, if one was created, when IntentService stops after its
     * queue empties.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i("onDestroy");
        try {
            if (notificationManager != null) {
                notificationManager.cancel(10);
            }
        } catch (Exception e) {
            MainApplication.recordException(e);
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.i("onHandleIntent");
        // Each intent is one job with its own results and count.
        results = new ArrayList<>();
        totalCount = 0;
        resultReceiver = intent.getParcelableExtra("INTENT_RECEIVER");
        String actionType = intent.getStringExtra("HIDE_OR_UNHIDE");
        fileType = intent.getStringExtra("TYPE_FILE");
        // Set before any file work so that early progress titles and the notification title match
        // the file type.
        resultTitle = getProcessText();

        if ("UNHIDE".equals(actionType)) {

            // Ids arrive as strings; a non-numeric id throws from Long.parseLong before any file
            // is moved.
            ArrayList<String> fileIds = intent.getStringArrayListExtra("INTENT_HIDE_FILES_ID");
            List<HideFile> hideFiles = new ArrayList<>();
            for (String fileId : fileIds) {
                // Ids with no row are recorded and skipped, so totalCount counts only the rows
                // that were found.
                HideFile hideFile = HideFileDbUtils.getById(getApplicationContext(), Long.parseLong(fileId));
                if (hideFile != null) {
                    hideFiles.add(hideFile);
                    Logger.i("File execute : " + hideFile.getFilePath());
                } else {
                    MainApplication.recordException(new Exception("ExecuteService ERROR: UNHIDE video not exist in db"));
                }
            }
            totalCount = hideFiles.size();
            String targetFolder = intent.getStringExtra("INTENT_TARGET_FOLDER");
            File destFolder = new File(targetFolder);
            // The finally block scans and broadcasts even if unhideFiles threw partway, covering
            // the files already restored.
            try {
                unhideFiles(getApplicationContext(), hideFiles, destFolder);
            } catch (Exception ex) {
                MainApplication.recordException(ex);
            } finally {
                scanMediaFiles();
                broadcastMediaScan(intent.getStringExtra("INTENT_TARGET_FOLDER"));
            }

            resultTitle = getUnhideSuccessText();
        } else if ("HIDE".equals(actionType)) {
            List<ActiveFile> activeFiles = new ArrayList<>();
            String folderPath = null;
            // Media and document types are loaded by id from the active database. "Other" files
            // come as raw paths, and their records are built from the filesystem.
            if (!FileType.typeOther.equals(fileType)) {
                ArrayList<String> fileIds = intent.getStringArrayListExtra("INTENT_FILES_ID");
                for (String fileId : fileIds) {
                    Logger.i("File id  : " + fileId);
                    ActiveFile activeFile = ActiveFileQueries.getById(getApplicationContext(), Long.parseLong(fileId));
                    if (activeFile != null) {
                        Logger.i("File execute : " + activeFile.getFilePath());
                        // Only the first file's parent folder is kept, and only that folder is
                        // rebroadcast after hiding.
                        if (folderPath == null) {
                            File file = new File(activeFile.getFilePath());
                            folderPath = file.getParent();
                        }
                        activeFiles.add(activeFile);
                    } else {
                        String message = "ERROR: video not exist in db";
                        Logger.e(message);
                        MainApplication.recordException(new Exception("ExecuteService ERROR: HIDE video not exist in db"));
                    }

                }
            } else {
                ArrayList<String> filePaths = intent.getStringArrayListExtra("INTENT_FILES");
                for (String filePath : filePaths) {
                    Logger.i("File  : " + filePath );
                    ActiveFile activeFile = new ActiveFile();
                    FileScanner.fillFileInfo(activeFile, new File(filePath));
                    Logger.i("File execute : " + activeFile.getFilePath());
                    if(folderPath == null){
                        File file = new File(activeFile.getFilePath());
                        folderPath = file.getParent();
                    }
                    activeFiles.add(activeFile);
                }
            }
            totalCount = activeFiles.size();
            try {
                // The hide folder extra is used as given to build every target path.
                hideFiles(getApplicationContext(), activeFiles, intent.getStringExtra("INTENT_TARGET_HIDE_FOLDER"));
            } catch (Exception e) {
                MainApplication.recordException(e);
            } finally {
                // Media rows are removed even when hideFiles threw, so files moved before the
                // failure still disappear from galleries.
                removeMediaEntries();
                if (folderPath != null) {
                    broadcastMediaScan(folderPath);
                }
            }

            resultTitle = getHideSuccessText();
        }

        Bundle bundle = new Bundle();
        // For example, with four files loaded and three successes, the title reads "<hide success
        // text> 3/4"; the full result list goes along with it under code 1232.
        bundle.putString("INTENT_RESULT_TITLE", resultTitle + " " + countSucceeded() + "/" + totalCount);
        bundle.putParcelableArrayList("INTENT_RESULT_FILE_MESSAGE_OBJECT", results);
        resultReceiver.send(1232, bundle);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }
}
