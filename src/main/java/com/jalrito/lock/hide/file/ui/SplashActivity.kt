/*
 * Shows a splash screen, then moves on to the main or lock screen when either of two concurrent
 * coroutines finishes. For premium users the first coroutine waits the short delay; for everyone
 * else it waits for both a timer flow and an interstitial ad callback. The second coroutine fires
 * after the longer delay in every case. Both paths go through checkPermissionsAndOpen, and
 * openMainActivity's mainOpened flag makes any later call just log a warning. EasyPermissions
 * callbacks feed permission results into the same open path.
 */
package com.jalrito.lock.hide.file.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.media.StoragePermissions
import ads.InterstitialAdManager
import com.jalrito.lock.hide.file.databinding.ActivitySplashBinding
import com.jalrito.utilscommon.BaseActivity
import com.jalrito.utilscommon.MainApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import log.Logger
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity(), EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    private var binding: ActivitySplashBinding? = null
    private var mainOpened = false
    private var permissionRequested = false

    private val fallbackDelayMillis = 2000L
    /**
     * shortDelayMillis (1500) drives the premium wait and the delay flow. fallbackDelayMillis (2000)
     * drives the fallback.
     */
    private val shortDelayMillis = 1500L

    private fun createDelayFlow(): Flow<Boolean> =
        flow {
            delay(shortDelayMillis)
            emit(true)
        }.flowOn(Dispatchers.IO)

    /**
     * Either ad callback, failure or success, sends true, so the combined flow waits only for the
     * load to finish, not for it to succeed; awaitClose keeps the channel open until the collector
     * cancels.
     */
    private fun createAdsFlow(): Flow<Boolean> =
        channelFlow {
            InterstitialAdManager.INSTANCE.loadInterstitialAd(applicationContext, {
                Logger.logInfo("Loaded ads failed")
                trySend(true)
            }) {
                Logger.logInfo("Loaded ads ok")
                trySend(true)
            }
            awaitClose {}
        }.flowOn(Dispatchers.Main)

    /**
     * Synchronized together with the mainOpened check, so of the calls from the ad path, the
     * fallback and onPermissionsGranted, only the first one starts a screen.
     */
    @Synchronized
    private fun openMainActivity() {
        if (mainOpened) {
            Logger.logWarning("Open main screen again")
            return
        }
        mainOpened = true
        Logger.logAction("openMainScreen")
        // Without password protection the app goes straight to MainActivity; otherwise it shows
        // the lock screen, which on first start gets the INIT_PASSWORD mode extra.
        if (!MainApplication.from(applicationContext).prefs.isPasswordProtection) {
            startActivity(
                Intent(
                    this@SplashActivity,
                    MainActivity::class.java,
                ),
            )
        } else {
            if (MainApplication.from(applicationContext).prefs.isFirstStart) {
                val intent =
                    Intent(
                        this@SplashActivity,
                        LockScreenActivity::class.java,
                    )
                intent.putExtra("INTENT_LOCK_MODE", "INIT_PASSWORD")
                startActivity(intent)
            } else {
                startActivity(
                    Intent(
                        this@SplashActivity,
                        LockScreenActivity::class.java,
                    ),
                )
            }
        }
        // Finishing removes the splash from the back stack.
        finish()
    }

    /**
     * Opens the next screen only when storage permission is not needed. Once permissionRequested
     * is set, every later call returns at once.
     */
    private fun checkPermissionsAndOpen() {
        if (permissionRequested) return
        if (!StoragePermissions.instance.needPermissionStorage(this)) {
            openMainActivity()
        } else {
            permissionRequested = true
        }
    }

    override fun onPermissionsGranted(
        requestCode: Int,
        perms: List<String>,
    ) {
        Logger.logDebug("onPermissionsGranted:" + requestCode + ":" + perms.size)
        openMainActivity()
    }

    override fun onRationaleDenied(requestCode: Int) {
        Logger.logDebug("onRationaleDenied:%s", requestCode)
    }

    override fun onRationaleAccepted(requestCode: Int) {
        Logger.logDebug("onRationaleAccepted:" + requestCode)
    }

    override fun onPermissionsDenied(
        requestCode: Int,
        perms: List<String>,
    ) {
        Logger.logDebug("onPermissionsDenied:" + requestCode + ":" + perms.size)
        // The app settings dialog is shown only when a permission was permanently denied.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        setupToolbar("")
        MainApplication.from(this@SplashActivity).prefs.recordAppOpen(applicationContext)
        lifecycleScope.launchWhenCreated {
            // Opens the main screen after the short delay (premium) or once the delay and the ads have finished
            launch {
                mainOpened = false
                // Premium users skip ads and arrive here after 1500 ms, ahead of the 2000 ms
                // fallback.
                if (MainApplication.from(applicationContext).prefs.isPremium) {
                    delay(shortDelayMillis)
                    checkPermissionsAndOpen()
                } else {
                    // combine waits for the first value of both flows, so at least shortDelayMillis
                    // and one ad callback. An error still opens the screen through catch.
                    combine(createDelayFlow(), createAdsFlow()) { _, _ -> }
                        .catch { checkPermissionsAndOpen() }
                        .collect {
                            Logger.logInfo("Open main after loading ads")
                            checkPermissionsAndOpen()
                        }
                }
            }
            // Fallback that opens the main screen after the longer delay
            launch {
                // Example: if the timer emits at 1500 ms and the ad at 3000 ms, this path opens
                // the screen at 2000 ms, and the combine path's later call only logs a warning.
                delay(fallbackDelayMillis)
                Logger.logInfo("Open main after max delay: $fallbackDelayMillis")
                checkPermissionsAndOpen()
            }
        }
    }

    override
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the system result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(
            requestCode, permissions, grantResults,
            this,
        )
    }
}
