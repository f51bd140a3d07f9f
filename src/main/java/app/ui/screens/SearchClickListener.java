/*
 * Click handler that opens SearchActivity from the sign-in fragment and asks for tagged-place
 * results. The result comes back to that fragment's onActivityResult with request code 5984.
 */
package app.ui.screens;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import uk.co.teldera.isubway.ui.SearchActivity;

public final class SearchClickListener implements View.OnClickListener {
    public final SignInFragment fragment;

    @Override
    public final void onClick(View view) {
        SignInFragment fragment = SearchClickListener.this.fragment;

        Intent intent = new Intent(fragment.getActivity(), SearchActivity.class);
        intent.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_TAGGED_PLACE);
        fragment.startActivityForResult(intent, 5984);
    }

    public SearchClickListener(SignInFragment fragment) {
        this.fragment = fragment;
    }
}
