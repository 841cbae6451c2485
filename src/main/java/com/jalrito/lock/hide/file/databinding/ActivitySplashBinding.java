package com.jalrito.lock.hide.file.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.jalrito.lockhide.file.R;

/**
 * View binding of activity_splash, written by hand as no binding generator runs in this build.
 */
public final class ActivitySplashBinding {
    private final View root;

    private ActivitySplashBinding(View root) {
        this.root = root;
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater) {
        return new ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false));
    }

    public View getRoot() {
        return root;
    }
}
