/*
 * Shows the about text: it inflates the shared activity_text layout first, because the toolbar
 * setup and the text lookup both need that layout's views.
 */
package com.jalrito.advertisement;

import android.os.Bundle;
import android.widget.TextView;

import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;

public class About extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setupToolbar(getString(R.string.about));
        ((TextView) findViewById(R.id.text)).setText(R.string.about_text);
    }
}
