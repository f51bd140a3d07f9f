/*
 * Static helpers for several jobs: tinting and re-measuring views, keeping a label inside its
 * parent's padding, logging gated by a resource flag and a level check, URL coding and query
 * parsing, looking up resources by name, reading a content provider's data column, building a
 * certificate pinner, and computing page-indicator offsets. Name lookups go through getResourceId.
 * Three of the logging methods share traceEnabled, which is read once and then reused. The fit
 * methods expect a measured TextView with layout params and update both the caller's Point and the
 * view.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rd.animation.type.AnimationType;
import com.rd.draw.data.Orientation;

import app.ui.layout.Bounds;
import app.ui.layout.PagerLayout;

import app.util.StringUtils;

import f.l.d.a.a.k_2;

import okhttp3.CertificatePinner;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

public final class ViewUtils {

  private static final String TWITTER_ENABLE_DEBUG_RESOURCE_NAME = "com.twitter.sdk.android.TRACE_ENABLED";
  private static final String MY_TAG = "Twitter";
  /**
   * Stays null until isTraceEnabled first runs; the cached value then holds for the life of the
   * process, whatever context later calls pass.
   */
  public static Boolean traceEnabled;
  public static f.l.d.a.a.s.v.a logger;

  /**
   * drawable is a resource id; the tint goes on the loaded drawable before it becomes the
   * background, and a null drawable leaves the view with no background.
   */
  public static void setBackgroundTint(View view, int drawable, int tintColor) {
    Drawable background = view.getContext().getResources().getDrawable(drawable, null);
    if (background != null) background.setTint(tintColor);
    view.setBackground(background);
  }


  /**
   * Follows the default locale, not a view's own layout direction.
   */
  public static boolean isRtl() {
    return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
  }

  /**
   * Logs only when the trace flag is on and k_2.c().a(priority) returns true; the flag check runs
   * first, so the first call also caches it.
   */
  public static void logWithLevel(Context context, int priority, String message) {
    if (!isTraceEnabled(context) || !k_2.c().a(priority)) {
      return;
    }
    Log.println(priority, MY_TAG, message);
  }

  public static void logDebug(Context context, String message) {
    if (!isTraceEnabled(context) || !k_2.c().a(android.util.Log.DEBUG)) {
      return;
    }
    android.util.Log.d(MY_TAG, message, null);
  }

  public static void logError(Context context, String message) {
    if (!isTraceEnabled(context) || !k_2.c().a(android.util.Log.ERROR)) {
      return;
    }
    android.util.Log.e(MY_TAG, message, null);
  }

  /**
   * Unlike the other logging methods, this ignores the trace flag, uses the caller's tag and
   * checks only the WARN level.
   */
  public static void logWarning(String tag, String message) {
    if (k_2.b != null) {
      Objects.requireNonNull(k_2.b);
    }
    if (k_2.c().a(android.util.Log.WARN)) {
      Log.w(tag, message, null);
    }
  }

  public static void measureWithWidth(TextView textView, int newWidth) {
    textView.measure(
        View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY),
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Turns form encoding into RFC 3986 style: URLEncoder leaves '*', writes spaces as '+' and '~'
   * as %7E, so those three are rewritten. Example: "a b*~" encodes to "a+b*%7E", then becomes
   * "a%20b%2A~". A null value gives "".
   */
  public static String encodeRfc3986(String value) {
    if (value == null) {
      return "";
    }

    StringBuilder encoded = new StringBuilder();
    // use the UTF-8 URLEncoder.encode()
    String utf8Encoded = urlEncode(value);
    int utf8EncodedLen = utf8Encoded.length();
    for (int i = 0; i < utf8EncodedLen; i++) {
      char c = utf8Encoded.charAt(i);
      if (c == '*') {
        encoded.append("%2A");
      } else if (c == '+') {
        encoded.append("%20");
      } else if (c == '%' && (i + 2) < utf8EncodedLen
          && utf8Encoded.charAt(i + 1) == '7'
          && utf8Encoded.charAt(i + 2) == 'E') {
        // The bounds check keeps charAt in range for a '%' near the end; skipping two more
        // characters consumes the whole %7E.
        encoded.append('~');
        i += 2;
      } else {
        encoded.append(c);
      }
    }
    return encoded.toString();
  }

  /**
   * Returns the DATA column of the first row, or null when there is no cursor or no row;
   * getColumnIndexOrThrow throws if the provider lacks the column, and the finally block still
   * closes the cursor.
   */
  public static String getDataColumn(Context context, Uri uri, String selection,
                                     String[] selectionArgs) {
    Cursor cursor = null;
    String result = null;
    String[] projection = {
        MediaStore.Files.FileColumns.DATA
    };
    try {
      cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
          null);
      if (cursor != null && cursor.moveToFirst()) {
        final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        result = cursor.getString(columnIndex);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * @return boolean Whether the {@code Intent} was started.
   */
  public static boolean startActivityIfAvailable(Context context, Intent intent) {
    // startActivity is called only when at least one activity matches the intent, so an intent
    // that nothing handles returns false instead of being launched.
    final PackageManager packageManager = context.getPackageManager();
    final List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);

    if (!infos.isEmpty()) {
      context.startActivity(intent);
      return true;
    }

    return false;
  }

  /**
   * A null closeable is ignored; a close failure is logged when the ERROR level check passes and
   * is never rethrown.
   */
  public static void closeQuietly(Closeable closeable, String messageOnError) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        if (k_2.c().a(android.util.Log.ERROR)) {
          Log.e(MY_TAG, messageOnError, e);
        }
      }
    }
  }

  public static void checkMainThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Must be invoked from the main thread.");
    }
  }

  /**
   * Uses the system display metrics, so no Context is needed, and the cast truncates: 10dp at
   * density 2.625 is 26.25, giving 26.
   */
  public static int dpToPx(int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        dp,
        Resources.getSystem().getDisplayMetrics());
  }

  /**
   * Only text measured wider than the parent's inner width changes: it moves to the left padding
   * edge and is re-measured at that width. Example: width 1080 with paddings of 16 gives
   * allowedWidth 1048, so 1200-wide text gets width 1048 and x = left + 16.
   */
  public static void fitTextToLeft(
      TextView textView,
      ViewGroup parent, Point textPosition,
      Bounds parentBounds) {
    ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
    int allowedWidth = (parent.getWidth()
        - parent.getPaddingLeft()
        - parent.getPaddingRight());
    if (textView.getMeasuredWidth() > allowedWidth) {
      textPosition.x = parentBounds.left + parent.getPaddingLeft();
      layoutParams.width = allowedWidth;
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      textView.setLayoutParams(layoutParams);
      measureWithWidth(textView, allowedWidth);
    }
  }

  /**
   * If the text would end past the right padding edge, its width becomes the span from
   * drawableBounds.left to that edge; textPosition stays put. Example: right 1000, padding 20, x
   * 700 and width 400 need 1100 > 980, so a drawable left of 650 gives width 330.
   */
  public static void fitTextToRight(
      TextView textView, ViewGroup parent, Point textPosition,
      Bounds drawableBounds, Bounds parentBounds) {
    ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
    int rightEdge = parentBounds.right - parent.getPaddingRight();
    int needWidth = textPosition.x + textView.getMeasuredWidth();
    if (needWidth > rightEdge) {
      layoutParams.width = rightEdge - drawableBounds.left;
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      textView.setLayoutParams(layoutParams);
      measureWithWidth(textView, layoutParams.width);
    }
  }

  /**
   * If the text starts left of the left padding edge, it moves to that edge and is sized to reach
   * drawableBounds.right. Example: left 0, padding 10, x -30 and drawable right 200 give x 10 and
   * width 190.
   */
  public static void shiftTextIntoBounds(
      TextView textView, ViewGroup parent, Point textPosition,
      Bounds drawableBounds, Bounds parentBounds) {
    ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
    final int leftEdge = parentBounds.left + parent.getPaddingLeft();
    if (textPosition.x < leftEdge) {
      int shift = drawableBounds.right - leftEdge;
      textPosition.x = leftEdge;
      layoutParams.width = shift;
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      textView.setLayoutParams(layoutParams);
      measureWithWidth(textView, layoutParams.width);
    }
  }

  /**
   * A bool resource wins; otherwise a string resource of that name is parsed, which is true only
   * for "true" in any case. Id 0 means not found, and a null context or resources falls back to
   * defaultValue.
   */
  public static boolean getBooleanResource(Context context, String resourceName, boolean defaultValue) {

    if (context == null) return defaultValue;
    Resources resources = context.getResources();
    if (resources == null) return defaultValue;

    int resId = getResourceId(context, resourceName, "bool");
    if (resId > 0) {
      return resources.getBoolean(resId);
    }

    resId = getResourceId(context, resourceName, "string");
    if (resId > 0) {
      return Boolean.parseBoolean(context.getString(resId));
    }

    return defaultValue;
  }

  /**
   * The resource is read only on the first call; if that call passes a null context, false is
   * cached for good.
   */
  public static boolean isTraceEnabled(Context context) {
    if (traceEnabled == null) {
      traceEnabled = getBooleanResource(context, TWITTER_ENABLE_DEBUG_RESOURCE_NAME, false);
    }

    return traceEnabled;
  }

  /**
   * Every add pins one more SHA-1 hash to the same pattern; OkHttp accepts a connection when any
   * certificate in the chain matches one of the pins, and the one-label wildcard does not cover
   * twitter.com itself.
   */
  public static CertificatePinner createTwitterCertificatePinner() {

    CertificatePinner.Builder certificatePinnerBuilder = new CertificatePinner.Builder();

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/I0PRSKJViZuUfUYaeX7ATP7RcLc=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/VRmyeKyygdftp6vBg5nDu2kEJLU=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/Eje6RRfurSkm/cHN/r7t8t7ZFFw=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/Wr7Fddyu87COJxlD/H8lDD32YeM=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/GiG0lStik84Ys2XsnA6TTLOB5tQ=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/IvGeLsbqzPxdI0b0wuj2xVTdXgc=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/7WYxNdMb1OymFMQp4xkGn5TBJlA=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/sYEIGhmkwJQf+uiVKMEkyZs0rMc=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/PANDaGiVHPNpKri0Jtq6j+ki5b0=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/u8I+KQuzKHcdrT6iTb30I70GsD0=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/wHqYaI2J+6sFZAwRfap9ZbjKzE4=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/cTg28gIxU0crbrplRqkQFVggBQk=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/sBmJ5+/7Sq/LFI9YRjl2IkFQ4bo=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/vb6nG6txV/nkddlU0rcngBqCJoI=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/nKmNAK90Dd2BgNITRaWLjy6UONY=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/h+hbY1PGI6MSjLD/u/VR/lmADiI=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/Xk9ThoXdT57KX9wNRW99UbHcm3s=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/1S4TwavjSdrotJWU73w4Q2BkZr0=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/gzF+YoVCU9bXeDGQ7JGQVumRueM=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/aDMOYTWFIVkpg6PI0tLhQG56s8E=");

    certificatePinnerBuilder.add("*.twitter.com",
        "sha1/Vv7zwhR9TtOIN/29MFI4cgHld40=");

    return certificatePinnerBuilder.build();
  }

  /**
   * A null source gives ""; the checked encoding exception is rethrown unchecked, and URLDecoder
   * still throws IllegalArgumentException for a malformed % escape.
   */
  public static String urlDecode(String source) {
    if (source == null) {
      return "";
    }
    try {
      return URLDecoder.decode(source, "UTF8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public static String urlEncode(String source) {
    if (source == null) {
      return "";
    }
    try {
      return URLEncoder.encode(source, "UTF8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Utility for parsing the query part of a URI and putting
   * all the values into a sorted map.
   * Key and value are decoded when {@code decode} is set.
   *
   * @param rawQuery The raw query from the Uri,
   *                 e.g. the value of uri.getRawQuery()
   * @return A sorted map of key, value pairs from the query
   */
  public static TreeMap<String, String> parseQueryParams(String rawQuery, boolean decode) {
    TreeMap<String, String> queryParams = new TreeMap<>();
    if (rawQuery == null) {
      return queryParams;
    }

    // Pairs split on '=' with no limit, and String.split drops trailing empties. Example:
    // "b=2&a&c=x=y&d=&=v" gives b="2", a="", c="" (three parts, so the value is lost), d="", and
    // ""="v"; empty pieces are skipped, and a repeated key keeps its last value.
    final String stringParams[] = rawQuery.split("&");

    for (String stringParam : stringParams) {
      String parts[] = stringParam.split("=");

      if (parts.length == 2) {

        if (decode) {
          queryParams.put(ViewUtils.urlDecode(parts[0]), ViewUtils.urlDecode(parts[1]));
        } else {
          queryParams.put(parts[0], parts[1]);
        }
      } else {
        if (!TextUtils.isEmpty(parts[0])) {

          if (decode) {
            queryParams.put(ViewUtils.urlDecode(parts[0]), "");
          } else {
            queryParams.put(parts[0], "");
          }
        }
      }
    }
    return queryParams;
  }

  public static int getResourceId(Context context, String resourceName, String resourceType) {
    Resources resources = context.getResources();
    // look the resource up in the package that holds the app icon, else in the app's own package
    int iconResId = context.getApplicationContext().getApplicationInfo().icon;
    String resPackageName = iconResId > 0
        ? context.getResources().getResourcePackageName(iconResId)
        : context.getPackageName();
    // getIdentifier returns 0 when nothing matches, which the callers test with resId > 0.
    return resources.getIdentifier(resourceName, resourceType, resPackageName);
  }

  public static <T> List<T> safeUnmodifiableList(List<T> list) {
    // A null list becomes the shared empty list; otherwise the result is a read-only view, so
    // later changes to list still show through it.
    return list == null ? Collections.<T>emptyList() : Collections.unmodifiableList(list);
  }

  public static String getStringResource(Context context, String resourceName, String defaultValue) {

    if (context == null) return defaultValue;
    Resources resources = context.getResources();
    if (resources == null) return defaultValue;
    int resId = getResourceId(context, resourceName, "string");
    if (resId > 0) {
      return resources.getString(resId);
    }

    return defaultValue;
  }

  public static int getPageOffset(f.j.c.c.a indicator, int position) {
    if (indicator == null) {
      return 0;
    }

    // The result is always the offset along the indicator's own axis, because each callee uses
    // computeItemOffset when its axis matches indicator.b().
    return indicator.b() == Orientation.HORIZONTAL
        ? getHorizontalOffset(indicator, position)
        : getVerticalOffset(indicator, position);
  }

  public static int getHorizontalOffset(f.j.c.c.a indicator, int position) {
    if (indicator == null) {
      return 0;
    }

    int offset;
    // Along the orientation the position decides the offset; across it the offset is indicator.c,
    // tripled for DROP so 6 becomes 18. indicator.e is added either way, and getVerticalOffset
    // mirrors this with indicator.f.
    if (indicator.b() == Orientation.HORIZONTAL) {
      offset = computeItemOffset(indicator, position);
    } else {
      offset = indicator.c;
      if (indicator.a() == AnimationType.DROP) {
        offset *= 3;
      }
    }

    return offset + indicator.e;
  }

  public static int getVerticalOffset(f.j.c.c.a indicator, int position) {
    if (indicator == null) {
      return 0;
    }

    int offset;
    if (indicator.b() == Orientation.HORIZONTAL) {
      offset = indicator.c;
      if (indicator.a() == AnimationType.DROP) {
        offset *= 3;
      }
    } else {
      offset = computeItemOffset(indicator, position);
    }

    return offset + indicator.f;
  }


  /**
   * Walks the items in order: each center is radius plus half the padding beyond the previous
   * offset, and StringUtils.nextOffset gives the next offset from that center. Example: radius 6
   * and padding 9 give halfPadding 4, so item 0 is centered at 10. A position outside 0..total-1
   * runs out the loop and returns the final offset, plus two radii for DROP.
   */
  public static int computeItemOffset(f.j.c.c.a indicator, int position) {
    int total = indicator.s;
    int radius = indicator.c;
    int padding = indicator.i;
    int stroke = indicator.d;

    int offset = 0;
    for (int i = 0; i < total; i++) {
      int halfPadding = padding / 2;

      int center = radius + halfPadding + offset;
      if (position == i) {
        return center;
      }

      offset = StringUtils.nextOffset(radius, stroke, halfPadding, center);
    }

    if (indicator.a() == AnimationType.DROP) {
      offset += radius * 2;
    }

    return offset;
  }


  public static int calculateAlignmentOffset(View view, PagerLayout pagerLayout) {

    // Alignment 0 centers the view, 1 gives 0 and 2 puts it against the right edge; with pager
    // 1080 and view 200 these give 440, 0 and 880. Other values give 0, and a view wider than the
    // pager gives a negative offset for 0 and 2.
    switch (pagerLayout.alignment) {
      case 0:
        return (pagerLayout.pager.getWidth() - view.getMeasuredWidth()) / 2;
      case 1:
        return 0;
      case 2: {
        return pagerLayout.pager.getWidth() - view.getMeasuredWidth();
      }
    }
    return 0;
  }

}
