package app.tabs;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;

/**
 * The settings list: change PIN, recovery email, theme colour (answered by SettingActivity) and the
 * switches of the preferences the app reads.
 */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        findPreference("theme_color").setOnPreferenceClickListener(preference -> {
            // Only the colours that have a theme: no shades, no custom colour
            new ColorChooserDialog.Builder(getActivity(), R.string.theme_color).customColors(BaseActivity.ThemeHelper.COLORS, null)
                    .allowUserColorInput(false).show((FragmentActivity) getActivity());
            return true;
        });
    }
}
