/*
 * Drives swipe-to-delete for favourite rows through ItemTouchHelper, using the host fragment's
 * adapter, favourites list, context and resources. When a swipe completes, the row is rebound in
 * place and handed to the same removal listener used for long presses. While a route row is
 * swiped, each frame paints a red strip from the row's left edge to the drag offset, stretches a
 * shadow bitmap across it and reveals a delete icon a little at a time. The row's translation and
 * elevation are also set here. Both bitmaps are decoded on first use and kept, and one Paint is
 * reused for every frame.
 */
package app.ui.screens;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.linestatus.ui.FavouritesAdapter;
import app.linestatus.ui.RemoveFavouriteLongClickListener;
import app.support.AppUtils;
import uk.co.teldera.tokyometro.R;

// Sets background color of favourite item swiped
public class FavouriteSwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Shared by every frame; its colour is set to the delete red before the strip is drawn, and
     * the icon draws reuse it afterwards.
     */
    public final Paint paint;
    /**
     * Decoded from resources on the first swipe frame that reaches the icon, then reused for the
     * life of this callback.
     */
    public Bitmap deleteIcon;
    public Bitmap shadowIcon;
    public final FavouritesFragment fragment;

    public FavouriteSwipeCallback(final FavouritesFragment fragment, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);

        this.fragment = fragment ;
        paint = new Paint();
    }

    // A swiped favourite is removed after the same confirmation as a long press; the row comes back otherwise
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Rebinding this position puts the swiped row back in the list rather than leaving it
        // translated out of view.
        int position = viewHolder.getAdapterPosition();
        fragment.adapter.notifyItemChanged(position);
        // The swiped row's view is passed as the long-pressed view, so removal follows the
        // long-press path for this position.
        new RemoveFavouriteLongClickListener(fragment.adapter, position).onLongClick(viewHolder.itemView);
    }

    // Rows are not dragged (no drag directions)
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // If the fragment is detached the metrics stay zero, so width is 0, the "dX < width" test
        // never holds and only an active finger draws the strip.
        DisplayMetrics metrics = new DisplayMetrics();
        if (fragment.getActivity() != null)
            fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        View itemView;

        // super.onChildDraw is never called, so for other holder types or an empty favourites list
        // nothing here moves or paints the row.
        if (viewHolder instanceof  FavouritesAdapter.RouteViewHolder && !fragment.favourites.isEmpty()) {
            if (fragment.getContext() != null) {
                final int width = metrics.widthPixels;

                // set background color when swiping
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    itemView = viewHolder.itemView;
                    // Draws while the finger is down, and also while the settle animation keeps dX
                    // between 0 and the screen width; for example, with width 1080, a released row
                    // at dX 300 still gets its strip.
                    if (isCurrentlyActive || (dX > 0 && dX < width)) {
                        paint.setColor(fragment.getContext().getColor(R.color.delete_red));
                        c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), paint);
                        // show trash icon
                        if (shadowIcon == null) {
                            shadowIcon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.favourite_delete_shadow);
                        }
                        final Rect src = new Rect(0, 0, shadowIcon.getWidth(), shadowIcon.getHeight());
                        // The shadow keeps its own height from the row's top but is stretched
                        // horizontally to end at dX.
                        final Rect dst = new Rect(itemView.getLeft(), itemView.getTop(), (int) dX, itemView.getTop() + shadowIcon.getHeight());
                        c.drawBitmap(shadowIcon, src, dst, null);

                        if (deleteIcon == null) {
                            deleteIcon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.favourite_delete);
                        }

                        // Icon starts 24 dp in from the row's left edge, truncated to whole
                        // pixels; at density 3 with the row at x 0 this gives 72.
                        final float offsetStart = (int) (itemView.getLeft() + AppUtils.dpToPx(24.0F));

                        // Draw the part of the delete icon uncovered so far
                        if (dX >= offsetStart) {
                            // Partial reveal: only the icon's left offsetEnd pixels are cut out;
                            // with dX 100 and offsetStart 72, a 28-pixel-wide slice is drawn. When
                            // dX equals offsetStart the width is 0, createBitmap rejects it, and
                            // the catch drops that frame's icon.
                            if (dX < offsetStart + deleteIcon.getWidth()) {
                                try {
                                    int offsetEnd = (int) (dX - offsetStart);
                                    Bitmap scaledIcon = Bitmap.createBitmap(deleteIcon, 0, 0, offsetEnd, deleteIcon.getHeight());
                                    // Vertically centred in the row: top + (rowHeight -
                                    // iconHeight) / 2, e.g. a 200-pixel row and 60-pixel icon put
                                    // the icon 70 pixels below the top.
                                    c.drawBitmap(scaledIcon, offsetStart, itemView.getTop() + (((float) itemView.getBottom() - itemView.getTop() - deleteIcon.getHeight()) / 2), paint);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (dX >= offsetStart + deleteIcon.getWidth()) {
                                // draw icon if it is swiped further than the width of the icon
                                c.drawBitmap(deleteIcon, offsetStart, itemView.getTop() + (((float) itemView.getBottom() - itemView.getTop() - deleteIcon.getHeight()) / 2), paint);
                            }
                        }
                    }
                }

                itemView = viewHolder.itemView;
                if (isCurrentlyActive) {
                    // This is the recyclerview library's tag for the elevation before the drag. It
                    // is only written when it is empty, so the row's original elevation is
                    // recorded once per gesture and not overwritten by the raised value.
                    Object originalElevation = itemView.getTag(R.id.item_touch_helper_previous_elevation);
                    if (originalElevation == null) {
                        originalElevation = ViewCompat.getElevation(itemView);
                        // Raise the swiped row above all other rows
                        float maxElevation = 0f;
                        final int childCount = recyclerView.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            final View child = recyclerView.getChildAt(i);
                            if (child != itemView) {
                                final float elevation = ViewCompat.getElevation(child);
                                if (elevation > maxElevation) {
                                    maxElevation = elevation;
                                }
                            }
                        }
                        // One above the highest sibling; with siblings at 0, 2 and 4 the swiped
                        // row gets 5.
                        final float newElevation = 1f + maxElevation;
                        itemView.setElevation(newElevation);
                        itemView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
                    }
                }
                // The row is moved here directly, since the default drawing is not invoked.
                itemView.setTranslationX(dX);
                itemView.setTranslationY(dY);
            }
        }
    }
}
