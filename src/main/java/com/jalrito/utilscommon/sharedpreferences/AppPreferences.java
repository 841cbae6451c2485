/*
 * Wraps the app's default SharedPreferences in typed getters and setters over fixed keys, each
 * getter supplying its own default when the key is unset. Every write uses apply(), which updates
 * the in-memory values at once and returns before the disk write. The uri list is stored as a JSON
 * array of [uri, path] pairs under "LIST_URI": getUriList decodes it through Gson with
 * UriListType, and addUri re-encodes it after appending. recordAppOpen updates the open counter
 * and first-open time, then initializes the Audience Network SDK and asks SyncManager to sync
 * remote config.
 */
package com.jalrito.utilscommon.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.ads.AudienceNetworkAds;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.main.SyncManager;

import log.Logger;

public final class AppPreferences {
    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Preferences come from the application context's default store, so every instance reads and
     * writes the same package-wide file.
     */
    public AppPreferences(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * The key joins "rewarded_id" with the id, giving one flag per id; for example, id "42" writes
     * "rewarded_id42" = "ok", which isRewarded later matches.
     */
    public final void markRewarded(String id) {
        prefs.edit().putString("rewarded_id"+id, "ok").apply();
    }


    public final void setIdentifierGenerator(String value) {
        prefs.edit().putString("identifier_generator", value).apply();
    }

    public final void setOrderBy(String value) {
        prefs.edit().putString("order_by", value).apply();
    }

    public final void setPassword(String value) {
        prefs.edit().putString("password", value).apply();
    }

    public final void setPremium(boolean enabled) {
        prefs.edit().putBoolean("premium", enabled).apply();
    }

    public final void setRateReview(boolean enabled) {
        prefs.edit().putBoolean("rate_review", enabled).apply();
    }

    public final void setSortBy(String value) {
        prefs.edit().putString("sort_by", value).apply();
    }

    /** Stores the [uri, path] pair unless an entry for this uri already exists. */
    public final void addUri(String uri, String path) {
        // Gson returns null for a stored "null" or an empty string, so this starts a fresh list
        // instead of failing on add.
        List list = getUriList();
        if (list == null) {
            list = new ArrayList<>();
        }
        boolean found = false;
        // Only the first element (the uri) is compared, and the loop scans every entry without
        // breaking. A known uri with a different path is therefore ignored, and the stored path is
        // not updated.
        for (List item : (List<List>) list) {
            if (Objects.equals(item.get(0), uri)) {
                found = true;
            }
        }
        if (!found) {
            // Each entry serializes as a two-string array; starting from an empty store, adding
            // ("a", "/x") saves [["a","/x"]].
            List<String> list2 = Arrays.asList(uri, path);
            list.add(list2);
            String json = new Gson().toJson(list);
            Logger.Companion.log("addURI" + json);
            prefs.edit().putString("LIST_URI", json).apply();
        }
    }

    /**
     * A missing key yields "", so only an id previously passed to markRewarded returns true.
     */
    public final boolean isRewarded(String id) {
        String adWatchedKey = prefs.getString("rewarded_id"+id, "");
        return adWatchedKey != null && Objects.equals(adWatchedKey, "ok");
    }
    public final String getBannerAdUnitId() {
        return "YOUR_BANNER_AD_UNIT_ID";
    }

    public final String getInterstitialAdUnitId() {
        return "YOUR_INTERSTITIAL_AD_UNIT_ID";
    }

    public final String getRewardedAdUnitId() {
        return "YOUR_REWARDED_AD_UNIT_ID";
    }

    public final int getOpenAppCount() {
        return prefs.getInt("count_open_app", 0);
    }

    public final int getCurrentTheme() {
        return prefs.getInt("CURRENT_THEME", 14);
    }

    public final String getEmailRecoveryPassword() {
        return prefs.getString("email_recovery_password", "");
    }

    public final boolean isFirstStart() {
        return prefs.getBoolean("first_start", true);
    }

    public final long getFirstTimeOpen() {
        return prefs.getLong("first_time_open", 0L);
    }

    public final boolean isForceRemoveOpenApp() {
        return prefs.getBoolean("force_remove_open_app", true);
    }

    public final String getIdentifierGenerator() {
        return prefs.getString("identifier_generator", "01061990");
    }

    /** Base URL of the recovery-mail service; a run points it at the stand-in in stubs/. */
    public final String getMailServiceUrl() {
        return prefs.getString("mail_service_url", "https://mail-service.example/api/");
    }

    public final String getLanguage() {
        return prefs.getString("language", "en");
    }

    /**
     * Each call re-parses the JSON. The "[]" default gives an empty list when nothing has been
     * stored yet.
     */
    public final List getUriList() {
        return new Gson().fromJson(
                prefs.getString("LIST_URI", "[]"), new UriListType().getType());
    }

    public final String getOrderBy() {
        return prefs.getString("order_by", "ASC");
    }

    public final String getPassword() {
        return prefs.getString("password", "123");
    }

    public final boolean isPasswordProtection() {
        return prefs.getBoolean("password_protection", true);
    }

    public final boolean isPremium() {
        return prefs.getBoolean("premium", false);
    }

    public final boolean isRateReview() {
        return prefs.getBoolean("rate_review", true);
    }

    public final boolean isShowDialogPremium() {
        return prefs.getBoolean("show_dialog_premium", true);
    }

    public final String getSortBy() {
        return prefs.getString("sort_by", "SORT_NAME");
    }

    /**
     * The count is read before it is incremented, so a stored 3 logs 4 and stores 4. Both reads
     * see the same value because the first_time_open edit does not touch the counter.
     */
    public final void recordAppOpen(Context context) {
        Logger.Companion.log("count_open_app :" + (getOpenAppCount() + 1));
        // Zero is the unset default, so the timestamp is written only while no first open has been
        // recorded.
        if (getFirstTimeOpen() == 0L) {
            prefs.edit().putLong("first_time_open", System.currentTimeMillis()).apply();
        }
        prefs.edit().putInt("count_open_app", getOpenAppCount() + 1).apply();
        // The SDK initialization and remote config sync run on every call, after the counters are
        // saved.
        AudienceNetworkAds.initialize(context.getApplicationContext());
        SyncManager.getInstance().syncRemoteConfig();
    }


    public final void setAdvancedPasswordProtection(boolean enabled) {
        prefs.edit().putBoolean("advanced_password_protection", enabled).apply();
    }

    public final void setCurrentTheme(int theme) {
        prefs.edit().putInt("CURRENT_THEME", theme).apply();
    }

    public final void setEmailRecoveryPassword(String value) {
        prefs.edit().putString("email_recovery_password", value).apply();
    }

    public final void setFirstStart(boolean enabled) {
        prefs.edit().putBoolean("first_start", enabled).apply();
    }
}
