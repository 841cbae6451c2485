/*
 * A lazily created shared helper with two independent jobs. It reports whether the active network
 * uses a VPN, cellular, Wi-Fi or Ethernet transport. It also fetches and then activates Firebase
 * Remote Config values in the background.
 */
package app.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalrito.utilscommon.MainApplication;

import timber.log.Timber;

public class SyncManager {

    private static SyncManager instance;

    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Returns false when the connectivity service or active network is missing, or when any
     * exception is thrown, so callers treat every failure as offline.
     */
    public boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                Network activeNetwork = connMgr.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities nwCaps = connMgr.getNetworkCapabilities(activeNetwork);
                    // Only the transport type is checked, not whether the network has validated
                    // internet access.
                    return nwCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                            nwCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            nwCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            nwCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                }
            }

        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * fetch() returns at once and activation happens later in the listener. Only exceptions thrown
     * while starting the fetch reach the catch block.
     */
    public void syncRemoteConfig() {
        try {
            FirebaseRemoteConfig.getInstance().fetch()
                    .addOnCompleteListener(task -> {
                        // The follow-up call and the log line run only when task.isSuccessful() is true.
                        if (task.isSuccessful()) {
                            Timber.i("FirebaseRemoteConfig activateFetched");
                            FirebaseRemoteConfig.getInstance().activate();
                        }
                    });
        } catch (Exception e) {
            MainApplication.recordExceptionWithMessage(e, "api", "syncOptimizeRecommendApp");
        }
    }
}
