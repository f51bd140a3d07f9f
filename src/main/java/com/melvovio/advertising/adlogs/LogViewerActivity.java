/*
 * Shows a log viewer fragment in the activity layout's container.
 */
package com.melvovio.advertising.adlogs;

import logviewer.LogViewerFragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class LogViewerActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_log_viewer);
        // The fragment is added only on a fresh start, because on recreation the fragment manager
        // restores the earlier one and replacing it would lose that state.
        if (bundle == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new LogViewerFragment())
                    .commit();
        }
    }
}
