/*
 * Abstract base activity that gives its subclasses banner, consent, locale, full-screen and
 * error-dialog handling. setContentViewWithAd applies the window flags and the up button, sets the
 * layout, and then builds the adView inside the AppIds.bannerHolder view. Consent runs as a chain.
 * requestConsentInfo passes loadConsentForm as its success callback, and loadConsentForm sets
 * UApp.instance.consentInfoUpdated, which showConsentFormIfReady and showPrivacyOptions wait for.
 * The lifecycle overrides keep resumed and started current, report each event to UApp, and pass
 * pause and resume on to the adView.
 */
package com.mimeno.zensweeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import res.AppIds;
import res.AppStrings;

import app.imaging.DebugLog;
import app.imaging.Utils;

import g3.b_2;
import g3.e_2;
import g3.f_2;

import java.util.Locale;

import m1.g_2;
import m1.h_2;

public abstract class AdActivity extends androidx.appcompat.app.AppCompatActivity {
  /**
   * onConsentFormLoaded reads and clears showConsentOnLoad, so the form is shown at most once per
   * request. consentLoading makes showConsentFormIfReady refuse until onConsentFormReady clears
   * it.
   */
  boolean showConsentOnLoad, consentLoading, started;
  /**
   * True only from the end of onResume to the start of onPause.
   */
  private boolean resumed;
  private AlertDialog errorDialog;
  private h_2 adView;
  /**
   * Set by inflateMenu; collapseSearchView does nothing while this is null.
   */
  protected Menu menu;

  private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextSubmit(String query) {
      return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
      return true;
    }
  };

  /**
   * Does nothing until requestConsentInfo has led to loadConsentForm, which sets
   * consentInfoUpdated.
   */
  static void showPrivacyOptions(Activity a) {
    UApp app = UApp.instance;
    if (app.consentInformation != null && app.consentInfoUpdated)
      f_2.c(a, AdActivity::logRevokeResult);
  }

  /**
   * The field is cleared even when a() throws, so a second call, from loadBannerAd or onDestroy,
   * finds null and does nothing.
   */
  private void destroyAdView() {
    if (adView != null) {
      ViewGroup parent = (ViewGroup) adView.getParent();
      if (parent != null)
        parent.removeView(adView);
      try {
        adView.a();
      } catch (Exception e) {
        UApp.instance.logError(e, false);
      }
      adView = null;
    }
  }

  static m1.f_2 buildAdRequest() {
    return new m1.f_2.a_2().c();
  }

  private static void logRevokeResult(e_2 formError) {
    if (formError != null) {
      DebugLog.log(String.format("gdpr showRevoke: %s: %s", formError.a(), formError.b()));
    }
  }

  /**
   * Callback for f_2.c in showConsentFormIfReady. consentLoading is cleared whatever the outcome,
   * so a later showConsentFormIfReady call can try again.
   */
  private void onConsentFormReady(e_2 formError) {
    consentLoading = false;
    if (formError != null) {
      DebugLog.log(String.format("gdpr showIfReady: %s: %s", formError.a(), formError.b()));
    }
  }

  private static void logShowOnLoadResult(e_2 formError) {
    if (formError != null) {
      DebugLog.log(String.format("gdpr showOnLoad: %s: %s", formError.a(), formError.b()));
    }
  }

  /**
   * Success callback of f_2.b in loadConsentForm. The flag is cleared before showing, so a later
   * load does not show the form again.
   */
  private void onConsentFormLoaded(b_2 consentForm) {
    DebugLog.log("consent form loaded");
    if (showConsentOnLoad) {
      DebugLog.log("show on load");
      showConsentOnLoad = false;
      consentForm.a(this, AdActivity::logShowOnLoadResult);
    }
  }

  private static void logConsentLoadError(e_2 formError) {
    DebugLog.log(String.format("gdpr loadConsentForm error: %s: %s", formError.a(), formError.b()));
  }

  /**
   * Setting consentInfoUpdated first makes later requestConsentInfo calls return early and lets
   * showPrivacyOptions work.
   */
  private void loadConsentForm() {
    UApp.instance.consentInfoUpdated = true;
    if (UApp.instance.consentInformation.d())
      return;

    f_2.b(
      this, this::onConsentFormLoaded, AdActivity::logConsentLoadError
    );
  }

  private static void logRequestConsentError(e_2 requestConsentError) {
    DebugLog.log(String.format("gdpr requestConsentError: %s: %s", requestConsentError.a(), requestConsentError.b()));
  }

  private void dismissErrorDialog() {
    if (errorDialog != null) {
      if (errorDialog.isShowing())
        errorDialog.dismiss();
      errorDialog = null;
    }
  }

  static void applyFullScreenLayout(Activity a) {
    //hide status bar
    a.getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
    //adjust margins and size of the 'up' button
    View homeBtn = a.findViewById(android.R.id.home);
    if (homeBtn != null) {
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) homeBtn.getLayoutParams();
      params.bottomMargin = params.topMargin = 2;
      params.height = params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      homeBtn.setLayoutParams(params);
    }
  }

  static void setLocaleAndTitle(Activity a, int title) {
    //refresh
    UApp.instance.refreshLocale();
    //set locale
    final Locale locale = new Locale(UApp.instance.getLanguage2());
    Locale.setDefault(locale);
    Resources resources = a.getResources();
    Configuration configuration = new Configuration(resources.getConfiguration());
    configuration.locale = locale;
    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    //set activity title
    if (title == 0)
      title = AppStrings.defaultTitle;
    a.setTitle(title);
    if (a instanceof androidx.appcompat.app.AppCompatActivity) {
      androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) a).getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(title);
      }
    }
  }

  /**
   * Returns true only when it starts showing the form. That needs updated consent info,
   * consentInformation.d() false, consentInformation.a() true and no show already under way.
   * consentLoading is set before f_2.c, so a repeat call made before onConsentFormReady runs
   * returns false.
   */
  boolean showConsentFormIfReady() {
    if (UApp.instance.consentInformation == null || !UApp.instance.consentInfoUpdated)
      return false;

    if (UApp.instance.consentInformation.d())
      return false;

    if (!UApp.instance.consentInformation.a())
      return false;

    if (consentLoading)
      return false;

    consentLoading = true;

    f_2.c(this, this::onConsentFormReady);
    return true;
  }


  /**
   * Nothing is requested for VIP users, when there is no consentInformation, or after
   * consentInfoUpdated is set. On success, loadConsentForm runs; on failure,
   * logRequestConsentError does.
   */
  void requestConsentInfo() {
    if (UApp.instance.isVip())
      return;

    if (UApp.instance.consentInformation == null)
      return;

    // Once consentInfoUpdated is set, consent info has already been accepted into
    // loadConsentForm, so it is not requested again.
    if (UApp.instance.consentInfoUpdated)
      return;

    g3.d_2.a_2 builder = new g3.d_2.a_2().b(false);

    UApp.instance.consentInformation.b(
      this, builder.a(), this::loadConsentForm, AdActivity::logRequestConsentError
    );
  }


  /**
   * Returns false when there is no assetError. Otherwise the old dialog is dismissed first, so
   * only one is held, and dismissing the new one finishes the activity.
   */
  boolean showErrorDialog() {
    if (UApp.instance.assetError == null)
      return false;

    dismissErrorDialog();

    errorDialog = UApp.showMessage(this, UApp.instance.assetError);
    errorDialog.setOnDismissListener(
        new DialogInterface.OnDismissListener() {

          @Override
          public void onDismiss(DialogInterface dialog) {
            // The field is cleared here, so dismissErrorDialog in onDestroy finds null and skips
            // the dialog.
            AdActivity.this.errorDialog = null;
            AdActivity.this.finish();
          }
        }
    );
    return true;
  }

  /**
   * Runs from onPause, so a paused activity keeps no expanded search. setQuery with submit false
   * clears the text without firing a submit.
   */
  protected void collapseSearchView() {
    if (menu != null) {
      final MenuItem itemSearch = menu.findItem(AppIds.searchableView);
      if (itemSearch != null) {
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
        MenuItemCompat.collapseActionView(itemSearch);
        searchView.setQuery("", false);
      }
    }
  }

  public boolean isActivityResumed() {
    return resumed;
  }

  /**
   * An override that returns false makes loadBannerAd return before it builds anything.
   */
  boolean shouldShowAds() {
    return true;
  }

  @Override
  protected void onDestroy() {
    dismissErrorDialog();
    destroyAdView();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // The up button finishes the activity; every other item goes to the superclass.
    switch(item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * resumed is cleared before the adView and UApp are told, and super.onPause runs last. An
   * exception from adView.c() is logged and does not stop the pause.
   */
  @Override
  protected void onPause() {
    resumed = false;
    collapseSearchView();
    if (adView != null) {
      try {
        adView.c();
      } catch (Exception e) {
        UApp.instance.logError(e, false);
      }
    }
    UApp.instance.onActivityPaused(this);
    super.onPause();
  }

  @Override
  protected void onResume() {
    // This is the reverse of onPause: super runs first and resumed is set last, so
    // isActivityResumed is true only after UApp and the adView have been told.
    super.onResume();
    UApp.instance.onActivityResumed(this);
    if (adView != null) {
      try {
        adView.d();
      } catch (Exception e) {
        UApp.instance.logError(e, false);
      }
    }
    resumed = true;
  }

  @Override
  protected void onStart() {
    super.onStart();
    UApp.onActivityStarted(this);
    started = true;
  }

  @Override
  protected void onStop() {
    // started is set after super.onStart and UApp have run, and cleared before super.onStop.
    started = false;
    super.onStop();
    UApp.onActivityStopped(this);
  }

  /**
   * Any previous adView is destroyed first, so repeated calls leave at most one in the holder. An
   * exception is logged and leaves adView null.
   */
  void loadBannerAd() {
    if (UApp.instance.isVip() || !shouldShowAds())
      return;
    destroyAdView();
    LinearLayout adHolder = findViewById(AppIds.bannerHolder);
    if (adHolder != null) {
      try {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int adWidthPixels = dm.widthPixels;
        // A square screen counts as portrait. Example: 1080x1920 at density 2.625 is portrait, so
        // adWidth = (int)(1080 / 2.625) = 411 dp goes to g_2.a. At 1920x1080 the screen is
        // landscape and g_2.o is used.
        boolean isPortrait = adWidthPixels <= dm.heightPixels;

        g_2 adSize;
        if (!isPortrait)
          adSize = g_2.o;
        else {
          int adWidth = (int) (adWidthPixels / dm.density);//in dp
          adSize = g_2.a(this, adWidth);
        }
        adView = new h_2(this);
        adView.setAdSize(adSize);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        int w = adSize.e(this);
        int h = adSize.c(this);
        DebugLog.log("w: " + w + " h: " + h);
        //the holder's tag may ask for an extra bottom margin
        Object tag = adHolder.getTag();
        final int extraMargin;
        // The 5 dp becomes pixels through density and is then truncated; for example, 5 × 2.625 =
        // 13.125 gives 13.
        if (tag != null && (tag instanceof String) && Utils.stringsEqual((String) tag, "com.mimeno.insertBottomMargin")) {
          extraMargin = (int) (5 * getResources().getDisplayMetrics().density);
        }
        else
          extraMargin = 0;
        // The holder grows by extraMargin, and the adView takes the same amount as its bottom
        // margin, so the extra space sits below the ad.
        adHolder.setLayoutParams(new LinearLayout.LayoutParams(w, h + extraMargin));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = extraMargin;
        adHolder.addView(adView, p);
        m1.f_2 adRequest = buildAdRequest();
        adView.b(adRequest);
      }
      catch (Exception e) {
        UApp.instance.logError(e, false);
        adView = null;
      }
    }
  }

  /**
   * The menu is kept so that collapseSearchView can find the search item later.
   */
  void inflateMenu(int menuId, Menu menu) {
    this.menu = menu;
    getMenuInflater().inflate(menuId, menu);
  }

  /**
   * loadBannerAd must run after setContentView, because it looks up AppIds.bannerHolder in the new
   * layout.
   */
  void setContentViewWithAd(int resourceId, boolean upNavigation) {
    applyFullScreen();
    setHomeUpEnabled(upNavigation);
    setContentView(resourceId);
    loadBannerAd();
  }

  void applyFullScreen() {
    applyFullScreenLayout(this);
  }

  void setHomeUpEnabled(boolean upNavigation) {
    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(upNavigation);
    }
  }

  /**
   * Passing 0 makes setLocaleAndTitle use AppStrings.defaultTitle.
   */
  void applyLocale() {
    setLocaleAndTitle(this, 0);
  }
}
