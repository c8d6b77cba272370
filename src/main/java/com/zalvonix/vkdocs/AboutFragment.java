/*
 * Builds the about screen by inflating its layout and filling the version line with the package's
 * own version name, which it reads through the package manager.
 */
package com.zalvonix.vkdocs;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // If the package lookup fails, this stays empty, so the version line still shows,
        // formatted with an empty version.
        String version = "";
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.aboutVersionTextView))
                .setText(getString(R.string.about_version, version));
        return view;
    }
}
