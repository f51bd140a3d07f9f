/*
 * Lazily creates a single holder for the signed-in Firebase user. Its accessors read the current
 * user on every call and return null when nobody is signed in. createAvatarBitmap draws a circle
 * in the accent colour with the first letter of the display name in the middle. signOut always
 * ends the Firebase session and logs an analytics event. When the Google client is connected, it
 * also clears the Twitter and Facebook sessions, signs out of Google and notifies the registered
 * AuthListeners.
 */
package app.favourites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

import n.a.a.analytics.Analytics;
import app.support.AppUtils;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.tokyometro.R;

public class AuthManager {

    /**
     * getInstance sets this on its first call and returns it after that.
     */
    public static AuthManager instance;
    /**
     * notifyListeners calls these in the order they were added; null entries are skipped.
     */
    public final ArrayList<AuthListener> listeners;

    public AuthManager() {
        listeners = new ArrayList<>();
    }

    public static AuthManager getInstance() {
        if (instance == null)
            instance = new AuthManager();
        return instance;
    }

    /**
     * size is in dp and becomes a square bitmap of s pixels; size is then reused as the circle
     * radius (s/2)-1. For example, 48dp at density 2 gives s=96, radius 47 and text size 70.5.
     * With no display name, only the circle is drawn.
     */
    public Bitmap createAvatarBitmap(int size) {
        int s = (int) AppUtils.dpToPx(size);
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint circlePaint = new Paint();
        Paint textPaint = new Paint();
        circlePaint.setColor(SubwayApplication.getContext().getColor(R.color.accent_colour));
        circlePaint.setAlpha(255);
        size = (s / 2) - 1;
        circlePaint.setAntiAlias(true);
        canvas.drawCircle(s / 2, s / 2, size, circlePaint);
        String displayName = this.getUserDisplayName();
        if (displayName != null && displayName.length() > 0) {
            String firstLetter = displayName.substring(0, 1);
            textPaint.setColor(SubwayApplication.getContext().getColor(R.color.white));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextSize((float) (size * 1.5));
            int xPos = (canvas.getWidth() / 2);
            // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline
            // below the middle. For example, ascent -50 and descent 15 put the baseline at 48 +
            // 17.5, which centres the glyph vertically.
            int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
            canvas.drawText(firstLetter, xPos, yPos, textPaint);
        }
        return bmp;
    }

    public FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public String getUserEmail() {
        return FirebaseAuth.getInstance().getCurrentUser() == null ? null : FirebaseAuth.getInstance().getCurrentUser().getEmail();
    }

    public String getUserDisplayName() {
        return FirebaseAuth.getInstance().getCurrentUser() == null ? null : FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
    }

    /**
     * Gives the link without "_normal", so ".../abc_normal.jpg" becomes ".../abc.jpg". Every
     * occurrence is removed, and null is returned when there is no user or no photo.
     */
    public String getUserPhotoUrl() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null)
            return null;
        if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() == null)
            return null;
        String photoUrl = FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString();
        if (photoUrl.contains("_normal")) {
            return photoUrl.replace("_normal", "");
        }
        return photoUrl;
    }

    public boolean isSignedIn() {
        return FirebaseApp.getInstance() != null && FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    public final void notifyListeners() {
        for (AuthListener l : listeners) {
            if (l != null)
                l.onUserChanged();
        }
    }

    /**
     * mGoogleApiClient must not be null. The Firebase sign-out and the analytics event happen even
     * when the client is not connected.
     */
    public void signOut(GoogleApiClient mGoogleApiClient) {
        FirebaseAuth.getInstance().signOut();
        if (mGoogleApiClient.isConnected()) {
            // Clear the stored active session, if any
            com.twitter.sdk.android.core.PersistedSessionManager sessionManager = (com.twitter.sdk.android.core.PersistedSessionManager) com.twitter.sdk.android.core.TwitterCore.getInstance().getSessionManager();
            // Stored sessions are restored first, so the active session reference is filled before
            // it is read.
            sessionManager.restoreAllSessionsIfNecessary();
            if (sessionManager.activeSessionRef.get() != null) {
                sessionManager.clearSession(((com.twitter.sdk.android.core.Session) sessionManager.activeSessionRef.get()).getId());
            }
            com.facebook.login.LoginManager.getInstance().logOut();
            // The Google sign-out completes asynchronously, and listeners are notified right after
            // the request, not when it finishes.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    Status status = (Status) result;
                }
            });
            this.notifyListeners();
        }
        Bundle bundle = new Bundle();
        bundle.putString("Firebase_signed_out", "Firebase_signed_out");
        Analytics.logFirebaseEventIfEnabled("Firebase_signed_out", bundle);
    }

    public interface AuthListener {
        void onUserChanged();
    }
}
