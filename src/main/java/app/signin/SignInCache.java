/*
 * Reads the cached Google sign-in account from a private SharedPreferences file through a
 * process-wide singleton. getDefaultAccount does two lookups: first the stored default account id,
 * then the account data under a key built from that id. A static lock guards singleton creation
 * and an instance lock guards each preference read.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import checks.ArgumentChecks;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInCache {
    private static final Lock staticLock = new ReentrantLock();
    private static SignInCache instance;
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences preferences;

    SignInCache(Context context) {
        this.preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static SignInCache getInstance(Context context) {
        ArgumentChecks.checkNotNull(context);
        staticLock.lock();
        SignInCache result;
        try {
            if (instance == null) {
                // The application context is stored, so the singleton does not hold on to a
                // caller's Activity.
                instance = new SignInCache(context.getApplicationContext());
            }
            result = instance;
        } finally {
            staticLock.unlock();
        }
        return result;
    }

    /**
     * Example: ("googleSignInAccount", "42") gives "googleSignInAccount:42".
     */
    private static final String buildKey(String str, String str2) {
        return str + ":" + str2;
    }

    public GoogleSignInAccount getDefaultAccount() {
        String storedAccountKey = getStoredValue("defaultGoogleSignInAccount");
        // A missing or empty default id means there is no cached account.
        if (TextUtils.isEmpty(storedAccountKey)) {
            return null;
        }

        String account = getStoredValue(buildKey("googleSignInAccount", storedAccountKey));
        if (account != null) {
            try {
                // A JSONException from this call falls through to return null, the same result as
                // a missing account entry.
                return GoogleSignInAccount.u(account);
            } catch (JSONException e) {  // Ignores this exception.
            }
        }
        return null;
    }

    protected final String getStoredValue(String key) {
        lock.lock();
        try {
            // Returns null when the key is absent.
            return preferences.getString(key, null);
        } finally {
            lock.unlock();
        }
    }
}
