/*
 * Shows each step of a chosen route as a list row, picking one of five layouts by the item's type:
 * 0 start, 1 change, 2 end, 3 and 4 line segments, and anything else a plain row. getView inflates
 * a layout and ViewHolder when the offered view has no holder tag. It then loads the item's asset
 * image, cropping or tiling it by type, and fills the text fields. The two multimodal flags decide
 * whether the second row is clickable and whether it gets an exit view.
 */
package app.route.results;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import app.ui.screens.TubeExitsView;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.tokyometro.R;

public class RouteSegmentAdapter extends ArrayAdapter<RouteInfo> {

    /**
     * Obtained from the adapter's context when the adapter is built, and used for every inflation
     * in getView.
     */
    public final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    /**
     * Together with multiModalSelectable, this flag decides both isEnabled and whether row 1 of
     * type 4 gets a TubeExitsView.
     */
    public boolean multiModalEnabled;
    public boolean multiModalSelectable;

    /**
     * Caches one row's child views. Fields that a layout lacks stay null: detail is found only for
     * types 0 and 2, and exitContainer only for 3 and 4.
     */
    public static class ViewHolder {
        public TextView description;
        public TextView duration;
        public TextView detail;
        public ImageView image;
        public ImageView exitImage;
        public View imageSet;

        public TextView largeExitDescription;
        public ImageView lineImage;
        public LinearLayout tubeExitLayout;
        public LinearLayout exitContainer;
    }

    public RouteSegmentAdapter(Context context, int resource, ArrayList<RouteInfo> objects) {
        super(context, resource, objects);
    }

    @Override // android.widget.ArrayAdapter, android.widget.BaseAdapter, android.widget.Adapter
    public int getItemViewType(int position) {
        // The item's type is used directly as the view type, so it must lie in 0 to 4 to fit the
        // count of 5 below.
        return getItem(position).type;
    }

    @Override // android.widget.ArrayAdapter, android.widget.BaseAdapter, android.widget.Adapter
    public int getViewTypeCount() {
        return 5;
    }

    @Override // android.widget.ArrayAdapter, android.widget.BaseAdapter
    public View getView(final int position, View view, ViewGroup viewGroup) {
        TubeExitsView tubeExitsView = null;
        ViewHolder holder;
        int itemViewType = getItem(position).type;
        // A view without a holder tag is inflated fresh. The tag is set at the end so that
        // recycled views skip inflation.
        if (view == null || view.getTag() == null) {
            ViewHolder newHolder = new ViewHolder();
            if (itemViewType == 0) {
                // Inflating with a null parent means the XML root's layout params are not applied.
                View inflate = this.inflater.inflate(R.layout.route_item_start, (ViewGroup) null);
                newHolder.description = (TextView) inflate.findViewById(R.id.segmentDescription);
                newHolder.duration = (TextView) inflate.findViewById(R.id.segmentDuration);
                newHolder.detail = (TextView) inflate.findViewById(R.id.segmentDetail);
                view = inflate;
            } else if (itemViewType == 1) {
                view = this.inflater.inflate(R.layout.route_item_change, (ViewGroup) null);
                newHolder.description = (TextView) view.findViewById(R.id.segmentDescription);
                newHolder.duration = (TextView) view.findViewById(R.id.segmentDuration);
            } else if (itemViewType == 2) {
                view = this.inflater.inflate(R.layout.route_item_end, (ViewGroup) null);
                newHolder.description = (TextView) view.findViewById(R.id.segmentDescription);
                newHolder.duration = (TextView) view.findViewById(R.id.segmentDuration);
                newHolder.detail = (TextView) view.findViewById(R.id.segmentDetail);
                newHolder.exitImage = (ImageView) view.findViewById(R.id.station_exit_image);
            } else if (itemViewType == 3 || itemViewType == 4) {
                view = this.inflater.inflate(R.layout.route_item_line, (ViewGroup) null);
                newHolder.lineImage = (ImageView) view.findViewById(R.id.lineImage);
                newHolder.description = (TextView) view.findViewById(R.id.segmentDescription);
                newHolder.tubeExitLayout = (LinearLayout) view.findViewById(R.id.tubeExitLayout);
                newHolder.largeExitDescription = (TextView) view.findViewById(R.id.segmentLargeExitDescription);
                newHolder.exitContainer = (LinearLayout) view.findViewById(R.id.exitContainer);
            } else {
                // Any other type uses the plain layout, whose holder then has only imageSet and
                // image.
                view = this.inflater.inflate(R.layout.route_item, (ViewGroup) null);
            }
            newHolder.imageSet = view.findViewById(R.id.segmentImageSet);
            newHolder.image = (ImageView) view.findViewById(R.id.segmentImage);
            holder = newHolder;
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The asset named by item.name is decoded again on every bind. Any failure is caught and
        // logged, and the text fields below are still filled.
        RouteInfo item = getItem(position);
        if (item != null) {
            try {
                if (item.name != null) {
                    InputStream input = getContext().getAssets().open(item.name);
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // Marking the bitmap as high density makes it scale like an hdpi resource when
                    // drawn.
                    bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
                    if (item.type == 0) {
                        // Start rows drop the top quarter of the image. For example, a 40px-high
                        // image keeps rows 10 to 39, a height of 30.
                        holder.image.setImageBitmap(Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 4, bitmap.getWidth(), (bitmap.getHeight() * 3) / 4));
                    } else if (item.type != 1) {
                        if (item.type == 2) {
                            // End rows keep the top three quarters, the reverse of the start crop,
                            // and hide the exit image.
                            holder.image.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (bitmap.getHeight() * 3) / 4));
                            holder.exitImage.setVisibility(View.GONE);
                        } else if (item.type == 3 || item.type == 4) {
                            if (item.type == 4) {
                                holder.lineImage.setVisibility(View.GONE);
                            }
                            // Line rows don't use the decoded bitmap. A TileImageLayoutListener
                            // paints the image once the view is laid out and on later layout
                            // changes.
                            holder.image.setVisibility(View.GONE);

                            ImageView imageView = holder.image;
                            imageView.addOnLayoutChangeListener(new TileImageLayoutListener(this, item.name, imageView));
                            holder.image.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Change rows show the whole image without cropping.
                        holder.image.setImageBitmap(bitmap);
                    }
                    holder.imageSet.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the image area's space in the layout, unlike GONE.
                    holder.imageSet.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if (holder.description != null && item.startStop != null) {
                holder.description.setText(item.startStop);
            }
            // For start, change and end rows, the endStop text goes into the duration field.
            if (item.type == 0 || item.type == 1 || item.type == 2) {
                holder.duration.setText(item.endStop);
            }

            // Mode text is shown only when non-empty. Types 0 and 2 are the only layouts with a
            // detail view.
            if ((item.type == 0 || item.type == 2) && item.mode != null && item.mode.length() > 0) {
                holder.detail.setText(item.mode);
                holder.detail.setVisibility(View.VISIBLE);
            }

            if (item.type == 4) {
                // The container is emptied first, so the child-count check below always passes,
                // and the exit view is rebuilt on each bind of row 1.
                holder.exitContainer.removeAllViews();
                if (this.multiModalEnabled && !this.multiModalSelectable && position == 1 && holder.exitContainer.getChildCount() == 0) {
                    tubeExitsView = new TubeExitsView(SubwayApplication.getContext());
                    holder.tubeExitLayout.setVisibility(View.VISIBLE);
                }
                if (tubeExitsView != null) {
                    holder.tubeExitLayout.setVisibility(View.VISIBLE);
                    holder.exitContainer.addView(tubeExitsView);
                }
            }
        }
        view.setTag(holder);
        return view;
    }

    /**
     * Only row 1 is clickable, and only when multimodal is on but not selectable. Every other row
     * ignores taps.
     */
    @Override
    public boolean isEnabled(int position) {
        return this.multiModalEnabled && !this.multiModalSelectable && position == 1;
    }
}
