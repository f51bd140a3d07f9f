/*
 * Touch handler that hides the soft keyboard for the touched view's window whenever that view is
 * touched.
 */
package app.ui.screens;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import uk.co.teldera.isubway.ui.SearchActivity;

public final class HideKeyboardOnTouchListener implements View.OnTouchListener
{
    public final SearchActivity activity;
    
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
        );
        
        // getSystemService may return null, so the keyboard is simply left alone in that case.
        if ( imm != null )
        { imm.hideSoftInputFromWindow(view.getWindowToken(), 0); }
        
        // Returning false leaves the touch unconsumed, so the view's normal touch and click
        // handling still runs.
        return false;
    }
    
    public HideKeyboardOnTouchListener(SearchActivity searchActivity)
    { activity = searchActivity; }
}
