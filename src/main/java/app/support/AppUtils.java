/*
 * Static helpers for the app's screens, covering stream I/O, dp and sp sizes, the density tier for
 * map tiles, tinted drawables and drawn line roundels, HTML and bold text, dialogs, connectivity,
 * opening links, other apps and the store, and journey-planner counters. Helpers without a Context
 * argument reach resources, assets and the package manager through the application instance. Every
 * helper that starts an activity goes through start, so one place decides the task flag and how a
 * missing handler is handled. Many public methods only forward to another, so changing the target
 * changes every alias.
 */
package app.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.tokyometro.R;

/** Small helpers shared by the app's screens. */
public final class AppUtils {
    /**
     * Prefix for the Logger messages written by the tile loader and by start.
     */
    private static final String TAG = "AppUtils";
    private static final String JOURNEY_PREFS = "JourneyPlanPreferences";
    /**
     * The one stored int behind saveJourneyPlanIndex and the result-count and screen-count getters
     * and setters, so all of them share a value.
     */
    private static final String JOURNEY_INDEX = "JourneyPlanIndex";
    private static final String RESULT_TIME = "ResultTime";

    private AppUtils() {
    }

    /**
     * The helpers that use this need SubwayApplication.instance to be set before they run.
     */
    private static Context context() {
        return SubwayApplication.instance;
    }

    // ---- streams

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String readStream(InputStream in) throws IOException {
        // The finally block closes the caller's stream even when a read fails, so the stream can't
        // be reused afterwards.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding only after every chunk is collected keeps a multi-byte UTF-8 character
            // intact when it is split across two 8192-byte reads.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Writes the text as UTF-8 and closes the stream. */
    public static void writeString(OutputStream out, String text) throws IOException {
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    // ---- sizes and density

    public static float dpToPx(float dp) {
        // Uses the system display metrics rather than a screen's own resources; at density 2.0,
        // 24dp gives 48px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static float toPixelSize(float sp) {
        // Scales by density and by the user's font size setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Density tier of the screen for the map tiles: 1 up to mdpi (map coordinates halved), 2 up to xhdpi
     * ("highRes", coordinates as they are), 3 up to xxhdpi ("XhighRes", x1.5), 4 above ("XXhighRes", x2).
     * A map config that lacks the tier's tile set gives the next lower tier it has.
     */
    public static int getDensityTier(Resources resources, JSONObject mapConfig) {
        float density = resources.getDisplayMetrics().density;
        int tier;
        // The bounds are inclusive: density 1.5 and density 2.0 both give tier 2, and 2.625 gives
        // tier 3.
        if (density <= 1.0f) {
            tier = 1;
        } else if (density <= 2.0f) {
            tier = 2;
        } else if (density <= 3.0f) {
            tier = 3;
        } else {
            tier = 4;
        }
        if (mapConfig != null) {
            // Order matters: a tier-4 screen whose config lacks XXhighRes drops to 3, and the next
            // line can then drop it to 2. Tiers 1 and 2 never change, and a null config keeps the
            // raw tier.
            if (tier == 4 && !mapConfig.has("XXhighRes")) tier = 3;
            if (tier == 3 && !mapConfig.has("XhighRes")) tier = 2;
        }
        return tier;
    }

    public static int getDensityBucket(Resources resources, JSONObject mapConfig) {
        return getDensityTier(resources, mapConfig);
    }

    public static int getMapScaleType(Resources resources, JSONObject mapConfig) {
        return getDensityTier(resources, mapConfig);
    }

    public static boolean isTablet(Context context) {
        // A null context gives false. Otherwise the test is a smallest width of at least 600dp.
        return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean animationsEnabled(Context context) {
        // An animator duration scale of 0 means animations are off. When the setting is absent,
        // the default of 1 counts as on.
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) != 0.0f;
    }

    // ---- drawables and bitmaps

    public static Drawable getDrawable(int drawableRes) {
        return context().getDrawable(drawableRes);
    }

    public static Drawable loadDrawable(int drawableRes) {
        return getDrawable(drawableRes);
    }

    /** The drawable tinted with a colour given either as a colour resource or as a colour value. */
    public static Drawable getTintedDrawable(int drawableRes, int colour) {
        int value;
        try {
            // A raw colour value that is no resource id throws here and is used as it is. A value
            // that happens to equal a colour resource id is read as that resource.
            value = context().getColor(colour);
        } catch (Resources.NotFoundException e) {
            value = colour;
        }
        // mutate keeps the tint from changing other drawables made from the same resource.
        Drawable drawable = context().getDrawable(drawableRes).mutate();
        drawable.setTint(value);
        return drawable;
    }

    public static Drawable getTintedDrawableFromColorRes(int drawableRes, int colourRes) {
        // colourRes must be a colour resource, because nothing catches a lookup that fails.
        Drawable drawable = context().getDrawable(drawableRes).mutate();
        drawable.setTint(context().getColor(colourRes));
        return drawable;
    }

    public static Drawable tintedDrawable(int drawableRes, int colourRes) {
        return getTintedDrawableFromColorRes(drawableRes, colourRes);
    }

    public static Drawable loadTintedDrawable(int drawableRes, int colourRes) {
        return getTintedDrawableFromColorRes(drawableRes, colourRes);
    }

    /** A map tile from the assets, or null when it can't be read. */
    public static Bitmap loadBitmap(String assetPath) {
        // The asset stream is closed either way. decodeStream can still return null for data it
        // can't decode.
        try (InputStream in = context().getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.error(TAG, "cannot load tile " + assetPath);
            return null;
        }
    }

    /** The line's roundel: a circle in the line colour with its symbol in the text colour. */
    public static Bitmap getLineBitmap(Line line) {
        if (line == null) return null;
        // A 24dp square, truncated to whole pixels; at density 3.0 it is 72px.
        int size = (int) dpToPx(24.0f);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(line.backColor);
        // Radius and centre are both half the side, so the circle fills the square.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (line.lineSymbol != null && line.lineSymbol.length() > 0) {
            paint.setColor(line.foreColor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(size * 0.55f);
            // ascent is negative and descent positive, so taking half their sum off the centre
            // puts the glyphs' middle at the square's middle. At 72px the text size is 39.6px.
            float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(line.lineSymbol, size / 2f, y, paint);
        }
        return bitmap;
    }

    public static Drawable getLineIcon(Line line) {
        if (line == null) return null;
        // line is non-null here, so getLineBitmap returns a bitmap.
        return new BitmapDrawable(context().getResources(), getLineBitmap(line));
    }

    // ---- text

    public static boolean isBlank(String s) {
        // A null string and a string of only whitespace both count as blank.
        return s == null || s.trim().length() == 0;
    }

    public static void sortStrings(List<String> strings) {
        // Sorts the caller's list in place, in natural String order.
        Collections.sort(strings);
    }

    /** Status text that may hold html markup. */
    public static Spanned formatText(String text) {
        // A null text gives an empty Spanned instead of an exception.
        return Html.fromHtml(text == null ? "" : text, Html.FROM_HTML_MODE_LEGACY);
    }

    public static Spanned formatDescription(String text) {
        return formatText(text);
    }

    /** A station or place name in bold, for route titles. */
    public static CharSequence styleTitle(String title) {
        // A null title gives an empty string. The bold span then covers zero characters.
        SpannableString s = new SpannableString(title == null ? "" : title);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static CharSequence formatStationName(String name) {
        return styleTitle(name);
    }

    // ---- dialogs (title + message, OK button)

    public static AlertDialog.Builder buildAlertDialog(Context context, String title, String message) {
        // The OK button has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
    }

    // ---- network

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network, or one that is not connected, counts as offline.
        return info != null && info.isConnected();
    }

    // ---- other apps, links, e-mail

    public static boolean isPackageInstalled(String packageName) {
        try {
            context().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Any package the package manager can't find counts as not installed.
            return false;
        }
    }

    public static boolean isAppInstalled(String packageName) {
        return isPackageInstalled(packageName);
    }

    private static void start(Context context, Intent intent) {
        // A non-Activity context, such as the application, can start an activity only as a new
        // task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "no activity for " + intent);
        }
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens one of this app's own links (primary_scheme://...). */
    public static void openDeepLink(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Limits the link to this app, so other apps can't take it.
        intent.setPackage(context.getPackageName());
        start(context, intent);
    }

    public static void openDeeplink(Context context, String link) {
        openDeepLink(context, link);
    }

    private static void openStoreListing(Context context, String packageName, String referrer) {
        // The referrer is URL-encoded. Package "a.b" with referrer "x y" gives
        // "id=a.b&referrer=x%20y".
        String query = "id=" + packageName + (referrer != null ? "&referrer=" + Uri.encode(referrer) : "");
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query));
        // When nothing handles the market scheme, the same query goes to the store's web page.
        if (market.resolveActivity(context.getPackageManager()) == null) {
            market = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?" + query));
        }
        start(context, market);
    }

    /** This app's page in the store. */
    public static void openStorePage(Context context) {
        if (context != null) openStoreListing(context, context.getPackageName(), null);
    }

    public static void openPlayStore(Context context) {
        openStorePage(context);
    }

    /** Opens the app (at the link, if given) when installed, else its store page. */
    public static void launchPackage(Context context, String packageName, String link, String referrer) {
        // A null context or a blank package name does nothing.
        if (context == null || isBlank(packageName)) return;
        // Null when the package is not installed or has no launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            if (link != null) {
                // Turns the launch intent into a VIEW of the link while it keeps its component, so
                // the app's launcher activity gets the link.
                launch.setAction(Intent.ACTION_VIEW);
                launch.setData(Uri.parse(link));
            }
            start(context, launch);
        } else {
            // The referrer is used only here, on the store fallback, and is ignored when the app
            // is installed.
            openStoreListing(context, packageName, referrer);
        }
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        // SENDTO with a bare mailto URI keeps the choice to e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, Intent.createChooser(intent, subject));
    }

    public static void playTapFeedback(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    // ---- billing

    /** The store licence key that the billing client is set up with. */
    public static String getBillingSetup(Context context) {
        // Reads the key from a string resource. A missing resource is not handled here.
        return context.getString(R.string.billing_public_key);
    }

    // ---- journey-planner analytics counters

    private static SharedPreferences journeyPrefs(Context context) {
        return context.getSharedPreferences(JOURNEY_PREFS, Context.MODE_PRIVATE);
    }

    /** Resets the count of results opened for the current search. */
    public static void saveJourneyPlanIndex(Context context, int index) {
        // apply writes to disk in the background. Later reads in this process already see the new
        // value.
        journeyPrefs(context).edit().putInt(JOURNEY_INDEX, index).apply();
    }

    public static int getJourneyResultCount(Context context) {
        // 0 when nothing has been saved.
        return journeyPrefs(context).getInt(JOURNEY_INDEX, 0);
    }

    public static void setJourneyResultCount(Context context, int count) {
        saveJourneyPlanIndex(context, count);
    }

    public static int getScreenCount(Context context) {
        return getJourneyResultCount(context);
    }

    public static void setScreenCount(Context context, int count) {
        saveJourneyPlanIndex(context, count);
    }

    /** The time of the current search, saved by the route planner as "ResultTime". */
    public static String getResultTime(Context context) {
        // "" when no search time has been saved.
        return journeyPrefs(context).getString(RESULT_TIME, "");
    }

    public static String getSessionId(Context context) {
        // The session id is the stored search time string itself.
        return getResultTime(context);
    }
}
