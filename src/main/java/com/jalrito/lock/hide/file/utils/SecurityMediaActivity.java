/*
 * Turns the successful FileResult paths in its intent into media-store content URIs and deletes
 * them, asking the user for consent where the platform requires it. onCreate collects the URIs
 * into the uris list once. deleteOrAsk then works through that list, and on API 29
 * onActivityResult calls it again after each consent is granted. Each step ends either in finish
 * or in a consent request whose answer comes back to onActivityResult.
 */
package com.jalrito.lock.hide.file.utils;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jalrito.lock.hide.file.backend.service.FileResult;
import com.jalrito.utilscommon.MainApplication;

import java.util.ArrayList;
import java.util.List;

import app.hidefile.FileType;

/**
 * Started by ExecuteService when the media store refused to delete the originals of hidden files
 * (API 29+): asks the user to allow the deletion, deletes them and finishes.
 */
public class SecurityMediaActivity extends Activity {
    /**
     * Content URIs still to delete. On API 29 the first item is removed only after its delete call
     * returns, so an item that threw for consent stays first for the retry.
     */
    private final List<Uri> uris = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<FileResult> results = getIntent().getParcelableArrayListExtra("INTENT_RESULT_FILE_MESSAGE_OBJECT");
        String type = getIntent().getStringExtra("TYPE_FILE");
        // The TYPE_FILE extra picks the collection: video, audio, and images for any other type or
        // none.
        Uri collection = FileType.typeVideo.equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : FileType.typeAudio.equals(type) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        for (FileResult result : results) {
            // Failed results are skipped, so only files that were processed successfully have
            // their originals removed.
            if (!result.isSuccess()) {
                continue;
            }
            // Rows are looked up by file path in the DATA column. A path can match no rows and add
            // nothing, or match several and add each one. The try block closes the cursor.
            try (Cursor c = getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{result.getPath()}, null)) {
                while (c != null && c.moveToNext()) {
                    uris.add(ContentUris.withAppendedId(collection, c.getLong(0)));
                }
            }
        }
        deleteOrAsk();
    }

    /**
     * API 30+ asks once for all items; API 29 deletes until an item needs consent, asks for it and
     * tries again when the user allowed it.
     */
    private void deleteOrAsk() {
        try {
            if (uris.isEmpty()) {
                finish();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30+ one system dialog covers all the collected URIs. Its answer arrives
                // in onActivityResult, which then finishes.
                startIntentSenderForResult(MediaStore.createDeleteRequest(getContentResolver(), uris).getIntentSender(), 1, null, 0, 0, 0);
            } else {
                // Items deleted before a consent exception have already been removed from the
                // list, so the retry resumes at the item that needed consent.
                while (!uris.isEmpty()) {
                    getContentResolver().delete(uris.get(0), null, null);
                    uris.remove(0);
                }
                finish();
            }
        } catch (RecoverableSecurityException e) {
            try {
                // The exception carries the system's consent prompt. Launching it with request
                // code 1 brings the user's answer back to onActivityResult.
                startIntentSenderForResult(e.getUserAction().getActionIntent().getIntentSender(), 1, null, 0, 0, 0);
            } catch (Exception ex) {
                MainApplication.recordException(ex);
                finish();
            }
        } catch (Exception e) {
            MainApplication.recordException(e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only API 29 retries after consent. On API 30+ the system has already deleted the items
        // when the user confirmed, and a refusal ends the screen on either level.
        if (resultCode == RESULT_OK && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            deleteOrAsk();
        } else {
            finish();
        }
    }
}
