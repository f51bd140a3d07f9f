package app.ui.screens;

import android.content.Intent;
import android.view.View;

import uk.co.teldera.isubway.ui.SearchActivity;

public final class OpenSearchClickListener
    implements android.view.View.OnClickListener
{

    public final SignInFragment fragment;

    public OpenSearchClickListener(SignInFragment userloginfragment) {
        fragment = userloginfragment;
    }

    @Override
    public final void onClick(View view) {
        SignInFragment fragment1 = fragment;
        Intent intent = new Intent(fragment1.getActivity(), SearchActivity.class);
        intent.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_TAGGED_PLACE);
        fragment1.startActivityForResult(intent, 3463);
    }
}
