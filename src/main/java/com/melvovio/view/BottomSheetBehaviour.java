/*
 * Extends the Material bottom sheet behaviour with switches that gate its gesture handling. When
 * touchEnabled is false, it refuses touch interception, touch handling and nested pre-flings.
 * Nested scrolling starts only when nestedScrollAllowed is set and the sheet is not settling. Both
 * constructors register a SheetCallback on the inherited callback list. Listeners are kept in a
 * list that is replaced, not changed in place, on each addition.
 */
package com.melvovio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.melvovio.isubway.app.BottomSheetListener;

import java.util.ArrayList;

import sheet.SheetCallback;

import debug.AppLog;

public class BottomSheetBehaviour <V extends View> extends BottomSheetBehavior<V>
{
    /**
     * Checked on every intercept, touch and pre-fling call, so a change takes effect on the next
     * event.
     */
    public boolean touchEnabled =true;

    public boolean locked = false;

    /**
     * Defaults to false, so the sheet ignores nested scrolling from its content until this is set.
     */
    public boolean nestedScrollAllowed = false;

    public int initialState = STATE_HIDDEN;


    /**
     * list of listeners, reset whenever a new one is added so that loops over them are safe.
     */
    public ArrayList<BottomSheetListener> listeners= new ArrayList<>();

    public BottomSheetBehaviour() {
        super();
        initialize();

    }

    public BottomSheetBehaviour(Context c, AttributeSet a){
        super(c,a);
        initialize();

    }


    private void initialize(){
        SheetCallback callback=new SheetCallback(this, 0);
        // Skips the add when callbacks already holds an equal SheetCallback.
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }



    public final void addListener(BottomSheetListener newListener){
        // Builds a copy and swaps it in, so a loop still holding the old reference sees no change;
        // duplicates are not checked.
        ArrayList<BottomSheetListener> newList= new ArrayList<>(listeners);
        newList.add(newListener);
        listeners= newList;
    }

    @Override
    public final boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent event
    ) {
        // Returning false stops this behaviour from intercepting, so the touch does not start a
        // sheet drag.
        if (!touchEnabled)
            return false;
        return super.onInterceptTouchEvent(parent, child, event);

    }

    @Override
    public final boolean onTouchEvent(CoordinatorLayout parent,View child, MotionEvent event
    ) {
        if (!touchEnabled)
            return false;
        return super.onTouchEvent(parent, child, event);
    }

    /**
     * Nested scrolling only starts when it is allowed and the sheet is not settling.
     */
    @Override
    public final boolean onStartNestedScroll(
            CoordinatorLayout coordinatorLayout, V child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
        // Reads the reference once so the log tag comes from one consistent list, using the first
        // listener's name when there is one.
        ArrayList<BottomSheetListener> current = listeners;
        AppLog.d("BottomSheetBehaviour", (current.isEmpty() ? "" : current.get(0).name)+" onStartNestedScroll allowed["+ nestedScrollAllowed +"]");
        if (nestedScrollAllowed && state != STATE_SETTLING) {

            boolean result = super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
            return result;
        } else {

            if (state == STATE_SETTLING) {
                AppLog.d("BottomSheetBehaviour", "view is settling, so ignore the onStartNestedScroll request");
            }
            // A false return means the CoordinatorLayout sends this behaviour no further nested
            // scroll calls for that gesture.
            return false;
        }

    }

    @Override
    public final boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target,
                                    float velocityX, float velocityY) {

        // With touch disabled, the sheet does not consume a fling coming from its scrolling
        // content.
        if (!touchEnabled)
            return false;
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }




}
