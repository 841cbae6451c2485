/* Stand-in for Firebase Remote Config (not the vendor's code), kept in stubs/. */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * No server answers, so fetches fail and only the in-app defaults are ever served.
 */
public final class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the settings, unlike the library, which applies them to later fetches.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.i(TAG, "setConfigSettingsAsync");
        return new Task<>(true);
    }

    /**
     * Reads a <defaultsMap><entry><key/><value/></entry></defaultsMap> resource of the running
     * application.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("key")) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("value")) {
                    defaults.put(key, parser.nextText());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "setDefaultsAsync", e);
            return new Task<>(false);
        }
        Log.i(TAG, "setDefaultsAsync " + defaults);
        return new Task<>(true);
    }

    /**
     * Always fails with no request made, where the library would contact the Remote Config server.
     */
    public Task<Void> fetch() {
        Log.i(TAG, "fetch: no server");
        return new Task<>(false);
    }

    public Task<Boolean> activate() {
        Log.i(TAG, "activate: nothing fetched");
        return new Task<>(true);
    }

    /**
     * Fails too, so the getters keep serving only the defaults map.
     */
    public Task<Boolean> fetchAndActivate() {
        Log.i(TAG, "fetchAndActivate: no server");
        return new Task<>(false);
    }

    public long getLong(String key) {
        String value = defaults.get(key);
        return value == null ? 0L : Long.parseLong(value);
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }
}
