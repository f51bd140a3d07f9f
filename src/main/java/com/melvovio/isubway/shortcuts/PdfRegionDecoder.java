/*
 * Serves tiles of one PDF page to the subsampling image view: init opens the file and a page and
 * reports its size, decodeRegion renders any requested rectangle of that page, and recycle closes
 * everything. The descriptor, renderer and page stay open between calls, and every method works
 * under one lock, so tile requests from several threads are serialized. The page number is a
 * static value shared by all instances and read only in init, so changing it takes effect at the
 * next init.
 */
package com.melvovio.isubway.shortcuts;

import logging.AppLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder;

import java.io.File;

public class PdfRegionDecoder implements ImageRegionDecoder {

    private static final String TAG = "PdfRegionDecoder";
    /**
     * Values at or beyond the page count fall back to page 0 in init.
     */
    private static int currentPageNumber = 0;

    public static void setCurrentPage(int pageNumber) {
        currentPageNumber = pageNumber;
    }

    // Keep file descriptor and renderer open for reuse
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page pdfPage;
    private final Object lock = new Object(); // Thread safety

    /**
     * Source coordinates are in PDF page units, since init reports the page's own width and height
     * as the image size.
     */
    @NonNull
    @Override
    public Bitmap decodeRegion(@NonNull Rect sRect, int sampleSize) {
        synchronized (lock) {
            try {
                if (pdfPage == null) {
                    AppLog.error(TAG, "PDF page is null in decodeRegion");
                    return null;
                }

                // Tiles are rendered larger than the sampled size: 3 times when sampleSize is 1 or
                // 2, 2.5 times otherwise.
                float qualityMultiplier = sampleSize <= 2 ? 3.0f : 2.5f;

                // Integer division comes before the multiplier: a 1000 x 800 rect at sampleSize 4
                // gives 250 x 200, then a 625 x 500 px bitmap.
                int regionWidth = (int) ((sRect.width() / sampleSize) * qualityMultiplier);
                int regionHeight = (int) ((sRect.height() / sampleSize) * qualityMultiplier);

                // A very small rect can divide down to 0, and createBitmap rejects a zero
                // dimension, so each side is held at 1 px or more.
                if (regionWidth < 1) regionWidth = 1;
                if (regionHeight < 1) regionHeight = 1;

                Bitmap bitmap = Bitmap.createBitmap(regionWidth, regionHeight, Bitmap.Config.ARGB_8888);

                android.graphics.Matrix matrix = new android.graphics.Matrix();
                // Maps page coordinates into the bitmap, scaling and then shifting so the rect's
                // top-left corner lands at 0,0; in the example the scale is 0.625, and a rect with
                // left 2000 shifts by -1250 px.
                float scaleX = (float) regionWidth / sRect.width();
                float scaleY = (float) regionHeight / sRect.height();
                matrix.setScale(scaleX, scaleY);
                matrix.postTranslate(-sRect.left * scaleX, -sRect.top * scaleY);

                pdfPage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

                return bitmap;

            } catch (Exception e) {
                AppLog.error(TAG, "Error decoding PDF region: " + e.getMessage());
                return null;
            }
        }
    }

    @NonNull
    @Override
    public Point init(Context context, Uri uri) throws Exception {
        synchronized (lock) {
            AppLog.info(TAG, "Initialising PDF decoder for page " + currentPageNumber + ": " + uri);

            File pdfFile = new File(uri.getPath());
            if (!pdfFile.exists()) {
                throw new Exception("PDF file not found: " + pdfFile.getAbsolutePath());
            }

            // Clean up any existing resources
            recycle();

            // Open resources once and reuse
            fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);

            // When this throws, the just-opened descriptor and renderer stay in the fields until
            // the next init or recycle closes them.
            if (pdfRenderer.getPageCount() == 0) {
                throw new Exception("PDF has no pages");
            }

            int pageToRender = currentPageNumber;
            if (pageToRender >= pdfRenderer.getPageCount()) {
                pageToRender = 0;
            }

            pdfPage = pdfRenderer.openPage(pageToRender);

            // The page's size in PDF units becomes the full image size the view lays tiles over.
            return new Point(pdfPage.getWidth(), pdfPage.getHeight());
        }
    }

    /**
     * True only between a successful init and the next recycle.
     */
    @Override
    public boolean isReady() {
        synchronized (lock) {
            return pdfPage != null;
        }
    }

    /**
     * Clears each field after closing it, so isReady reports false afterwards and a repeated call
     * finds nothing to close.
     */
    @Override
    public void recycle() {
        synchronized (lock) {
            try {
                // Close all resources
                if (pdfPage != null) {
                    pdfPage.close();
                    pdfPage = null;
                }
                if (pdfRenderer != null) {
                    pdfRenderer.close();
                    pdfRenderer = null;
                }
                if (fileDescriptor != null) {
                    fileDescriptor.close();
                    fileDescriptor = null;
                }
                AppLog.info(TAG, "PDF decoder recycled");
            } catch (Exception e) {
                AppLog.error(TAG, "Error recycling PDF decoder: " + e.getMessage());
            }
        }
    }
}
