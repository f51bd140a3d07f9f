/*
 * Click handler that closes an IxteVoActivity: each click records the dismissal on the activity
 * first and then finishes it.
 */
package app.ixtevo;

import android.view.View;

import uk.co.teldera.isubway.ixtevo.IxteVoActivity;

public final class IxteVoFinishListener
        implements View.OnClickListener {
    public final IxteVoActivity activity;

    @Override
    public final void onClick(View view) {
        activity.trackDismissed();
        activity.finish();
    }

    public IxteVoFinishListener(final IxteVoActivity activity) {
        super();
        this.activity = activity;
    }
}
