/*
 * Once a line row's image view has been laid out, decodes the row's asset image and paints copies
 * of it down a new bitmap the size of the view, then shows that bitmap. It runs on every layout
 * change of the view and opens the asset each time.
 */
package app.route.results;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class TileImageLayoutListener implements View.OnLayoutChangeListener {

    public final ImageView imageView;

    public final String assetPath;

    public final RouteSegmentAdapter adapter;

    public TileImageLayoutListener(RouteSegmentAdapter adapter, String assetPath, ImageView imageView) {
        this.adapter = adapter;
        this.assetPath = assetPath;
        this.imageView = imageView;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            InputStream input = this.adapter.getContext().getAssets().open(this.assetPath);
            Bitmap b = BitmapFactory.decodeStream(input);

            // On TV-density screens the bitmap is marked tvdpi; on every other screen it is marked
            // hdpi.
            if (this.imageView.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_TV) {
                b.setDensity(DisplayMetrics.DENSITY_TV);
            } else {
                b.setDensity(DisplayMetrics.DENSITY_HIGH);
            }

            // Repeat the image vertically over the whole view height
            Bitmap tile = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(tile);
            // Each copy is drawn one third of the way across. For example, a 90px-wide view draws
            // copies at x 30.5.
            int x = (tile.getWidth() / 3) + 0;

            // y advances by the image height until it reaches bottom, which is the view's bottom
            // edge in its parent's coordinates. Anything drawn below the bitmap is clipped, so a
            // 20px image lands at y 0, 20, 40 and so on.
            for (int y = 0; y < bottom; y += b.getHeight()) {
                canvas.drawBitmap(b, (float) (x + 0.5), (float) y, new Paint());
            }

            this.imageView.setImageBitmap(tile);
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }
}
