/*
 * Holds the state that every screen reaches through the static instance set in onCreate:
 * preference access, dialogs that screens share, play time, consent state and the VIP flag.
 * Screens report their lifecycle here. onActivityResumed and onActivityPaused add each resumed
 * stretch to the play_time preference, which askForVote reads. onActivityStarted and
 * onActivityStopped count started screens, so the consent request runs only when that count leaves
 * zero. BillingManager reports purchases back through onPurchased and onConsumed, which set or
 * clear vip.
 */
package com.mimeno.zensweeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.billing.BillingManager;

import g3.c_2;
import g3.f_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * The application: preferences, the dialogs that the screens share, play time, the consent
 * information and the store. Preferences live in the default SharedPreferences, which the
 * settings screen writes too.
 */
public class UApp extends Application implements BillingManager.PurchaseListener {
    static final String VIP_SKU = "vip";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, compared in askForVote against the play_time total.
     */
    private static final long VOTE_AFTER_MS = 30 * 60 * 1000;
    private static final String TAG = "UApp";

    /**
     * Assigned in onCreate. The static helpers below dereference it, so they work only once the
     * application has been created.
     */
    public static UApp instance;

    final Random random = new Random();
    /** Null, or why the game's assets cannot be read. */
    String assetError;
    c_2 consentInformation;
    /** Set by AdActivity once the consent information is in. */
    boolean consentInfoUpdated;

    private SharedPreferences prefs;
    private BillingManager billing;
    private boolean vip;
    private String language;
    /**
     * Number of screens between onActivityStarted and onActivityStopped; zero means no screen of
     * the app is started.
     */
    private int startedActivities;
    /**
     * elapsedRealtime at the last resume; onActivityPaused subtracts it to get the time just
     * played.
     */
    private long resumedAt;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The same file the settings screen writes, so values changed there are seen by the
        // getters below.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        refreshLocale();
        // Runs at startup, so assetError is settled before any screen reads it.
        checkAssets();
        consentInformation = f_2.a(this);
        // No store key is part of the sources, so no purchase passes the signature check.
        billing = new BillingManager(this, null, new String[]{VIP_SKU}, null, null, this);
    }

    /**
     * Opens and closes each file under tiles/ to prove it can be read. The first failure, or a
     * null or empty listing, stores a localized message carrying the exception text in assetError
     * and ends the check.
     */
    private void checkAssets() {
        try {
            String[] tiles = getAssets().list("tiles");
            if (tiles == null || tiles.length == 0)
                throw new IOException("tiles/ is empty");
            for (String tile : tiles)
                getAssets().open("tiles/" + tile).close();
        } catch (IOException e) {
            assetError = getString(R.string.asset_error, e.getMessage());
        }
    }

    int getIntPref(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    void setIntPref(String key, int value) {
        // apply writes to disk in the background; the new value is seen by get calls at once.
        prefs.edit().putInt(key, value).apply();
    }

    /** A ListPreference keeps its value as a string. */
    int getIntPrefFromString(String key, int defValue) {
        try {
            // A stored value that is not a number, such as "abc", falls back to defValue. The
            // default is passed as a string because the list preference stores strings.
            return Integer.parseInt(prefs.getString(key, String.valueOf(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    boolean getBooleanPref(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    void setBooleanPref(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    float getFloatPref(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    void setFloatPref(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    /** Decodes the asset at path, n being the sample size; a small plain bitmap when it can't. */
    static Bitmap loadBitmapOrDefault(String path, int n) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder keeps one pixel in n per side: with n = 2, a 64×64 asset comes out 32×32.
        options.inSampleSize = n;
        try (InputStream in = instance.getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // decodeStream returns null for data it cannot decode, which falls through to the
            // placeholder just as an I/O failure does.
            if (bitmap != null)
                return bitmap;
        } catch (IOException e) {
            instance.logError(e, false);
        }
        // Callers always get a non-null bitmap: an 8×8 gray square when the asset is missing or
        // unreadable.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        return bitmap;
    }

    static AlertDialog showMessage(Activity activity, String message) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the message, marked up by UDialog.applyMarkupDefault, in the scrolling content, with the
     * title (none when null) and one OK button that closes it.
     */
    static UDialog createMessageDialog(Activity activity, String message, String title, boolean fixTitle,
                                       boolean fixButtonHeight, boolean compact) {
        final UDialog dialog = new UDialog(activity);
        dialog.fixTitle = fixTitle;
        dialog.fixButtonHeight = fixButtonHeight;
        dialog.compact = compact;
        // The whole title holder is hidden, not only its text, so no empty band remains above the
        // content.
        if (title == null)
            dialog.dialogView.findViewById(R.id.textHolder).setVisibility(View.GONE);
        else
            ((TextView) dialog.dialogView.findViewById(R.id.textTitle)).setText(title);

        SpannableStringBuilder text = new SpannableStringBuilder(message);
        UDialog.applyMarkupDefault(activity, text);
        TextView textView = new TextView(activity);
        textView.setTextColor(0xFF202020);
        textView.setText(text);
        // Lets the links produced by the markup be tapped inside the dialog.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setContent(textView, true);

        Button ok = new Button(activity);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> dialog.dismiss());
        ((LinearLayout) dialog.dialogView.findViewById(R.id.buttonsHolder)).addView(ok);
        dialog.show(true);
        return dialog;
    }

    /**
     * Asks once, after 30 minutes of play, for a rating in the store.
     */
    static void askForVote(final Activity activity) {
        UApp app = instance;
        // Both conditions must pass: the question was never asked, and at least 1,800,000 ms of
        // play has been added up.
        if (app.getBooleanPref("vote_asked", false) || app.prefs.getLong("play_time", 0) < VOTE_AFTER_MS)
            return;
        // Marked before the dialog shows, so the question comes only once, even when it is
        // dismissed without a choice.
        app.setBooleanPref("vote_asked", true);
        new AlertDialog.Builder(activity)
                .setMessage(R.string.vote_message)
                .setPositiveButton(R.string.vote_rate, (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // Without an app that handles market: links, the failure is only logged as
                        // a warning.
                        app.logError(e, false);
                    }
                })
                .setNegativeButton(R.string.vote_later, null)
                .show();
    }

    /** Takes the system's current language. */
    void refreshLocale() {
        // Reads the system configuration rather than the app's resources, and keeps the language
        // code of the first locale only.
        language = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }

    String getLanguage2() {
        return language;
    }

    void logError(Throwable e, boolean important) {
        // important picks ERROR over WARN; the full stack trace goes to the log under the tag
        // UApp.
        Log.println(important ? Log.ERROR : Log.WARN, TAG, Log.getStackTraceString(e));
    }

    void onActivityResumed(Activity activity) {
        resumedAt = SystemClock.elapsedRealtime();
        // Each resume also lets the billing manager query the store again once its intervals have
        // passed.
        billing.refreshIfNeeded();
    }

    void onActivityPaused(Activity activity) {
        // Time since the matching resume: resumed at 10,000 ms and paused at 70,000 ms adds 60,000
        // ms to play_time.
        long played = SystemClock.elapsedRealtime() - resumedAt;
        prefs.edit().putLong("play_time", prefs.getLong("play_time", 0) + played).apply();
    }

    /**
     * Called as a screen starts. When the app comes to the front, the consent information is
     * requested.
     */
    static void onActivityStarted(AdActivity activity) {
        // The post-increment compares the old count. Only the start that moves it from 0 to 1
        // requests consent, so moving between screens doesn't ask again.
        if (instance.startedActivities++ == 0)
            activity.requestConsentInfo();
    }

    /** Called as a screen stops. */
    static void onActivityStopped(AdActivity activity) {
        instance.startedActivities--;
    }

    boolean isVip() {
        return vip;
    }

    @Override
    public void onPurchased(String sku, boolean fromPurchaseFlow) {
        // Only the VIP product changes vip; any other product is ignored, here and in onConsumed.
        if (VIP_SKU.equals(sku))
            vip = true;
    }

    @Override
    public void onConsumed(String sku) {
        if (VIP_SKU.equals(sku))
            vip = false;
    }
}
