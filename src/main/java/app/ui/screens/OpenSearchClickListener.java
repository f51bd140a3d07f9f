package app.ui.screens;

import android.content.Intent;
import android.view.View;

import uk.co.teldera.isubway.ui.SearchActivity;

public final class OpenSearchClickListener
    implements android.view.View.OnClickListener
{

    public final UserLoginFragment fragment;

    public OpenSearchClickListener(UserLoginFragment userloginfragment) {
        fragment = userloginfragment;
    }

    @Override
    public final void onClick(View view) {
        UserLoginFragment fragment1 = fragment;
        Intent intent = new Intent(fragment1.getLifecycleActivity(), SearchActivity.class);
        intent.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_TAGGED_PLACE);
        fragment1.startActivityForResult(intent, 3463);
    }
}
