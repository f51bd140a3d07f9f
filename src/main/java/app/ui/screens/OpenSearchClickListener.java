/*
 * Opens the search activity in tagged-place mode on click. It starts it from the sign-in fragment
 * itself with request code 3463, so the result goes back to that fragment.
 */
package app.ui.screens;

import android.content.Intent;
import android.view.View;

import uk.co.teldera.isubway.ui.SearchActivity;

public final class OpenSearchClickListener
    implements android.view.View.OnClickListener
{

    public final SignInFragment fragment;

    public OpenSearchClickListener(SignInFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(fragment.getActivity(), SearchActivity.class);
        intent.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_TAGGED_PLACE);
        fragment.startActivityForResult(intent, 3463);
    }
}
