/*
 * Drives the game activity under Robolectric to check the screens around play: the help dialog,
 * the settings screen and how its values reach the running and the next game, the dialog shown
 * when game data failed to load, the one-time rating prompt, and the locale and title handling.
 * Each test builds a fresh activity with start(), which runs the whole create-to-resume sequence
 * and then lets the main looper run what is already due. Time-dependent behaviour is driven by
 * idle, which advances the main looper's clock instead of waiting. Several tests check state that
 * outlives one activity, such as preferences, the save file and fields on UApp.instance, across
 * restarts.
 */
package com.mimeno.zensweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Help, settings, the asset error, the rating request, locale and title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppScreensTest {
    /**
     * Kept so tests can pause, resume, change configuration and destroy the same activity they
     * started.
     */
    ActivityController<GameActivity> controller;
    GameActivity game;

    @Before
    public void setUp() {
        // Gives every media data source empty media info, so the shadow media player accepts the
        // game's sound and music files instead of rejecting unknown sources.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    void start() {
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible in one call.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        // Zero milliseconds runs the tasks already posted without moving the clock, so work queued
        // during creation is done before the test asserts.
        idle(0);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void clickMenuItem(int index) {
        // Items are addressed by their position in menu_panel; in these tests 0 opens help and 1
        // opens settings. performClick returns true only when a click listener ran, so an item
        // without a handler fails here.
        assertTrue(((ViewGroup) game.findViewById(R.id.menu_panel)).getChildAt(index).performClick());
    }

    /** The showing alert with that message, or null. */
    static AlertDialog showing(String message) {
        // The shown-dialogs list still holds dialogs that were dismissed, which is why each one is
        // checked with isShowing; String.valueOf turns a null message into text so equals never
        // sees null.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        // Null lets a test assert that the prompt is absent.
        return null;
    }

    @Test
    public void helpShowsTheMarkedUpTextScrollingWithOneButtonThatClosesIt() {
        start();
        clickMenuItem(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(R.id.contentHolder);
        // The help text sits as the first child of a ScrollView that is itself the first child of
        // contentHolder.
        TextView text = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        Spanned help = (Spanned) text.getText();
        assertTrue(help.toString().startsWith("Hex Mines\nOpen the field"));
        // No bracket is left, so every markup tag in the help text was consumed.
        assertFalse(help.toString().contains("["));
        // The help markup yields one bold span, three bullets and one legend icon.
        assertEquals(1, help.getSpans(0, help.length(), StyleSpan.class).length);
        assertEquals(3, help.getSpans(0, help.length(), BulletSpan.class).length);
        assertEquals(1, help.getSpans(0, help.length(), UDialog.LegendIconSpan.class).length);

        ViewGroup buttons = dialog.findViewById(R.id.buttonsHolder);
        assertEquals(1, buttons.getChildCount());
        // The single button closes the dialog.
        buttons.getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsTakeEffectOnResumeAndShapeTheNextGameAndReopenPrivacyOptions() {
        start();
        clickMenuItem(1);
        // Robolectric records the started intent rather than launching it, so the settings
        // activity is built by hand from that same intent.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PrefsGameActivity.class.getName(), intent.getComponent().getClassName());
        PrefsGameActivity settings = Robolectric.buildActivity(PrefsGameActivity.class, intent).setup().get();
        // The preference fragment fills the activity's content view.
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) prefs.findPreference("show_numbers")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("show_grid")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("music_stones")).setChecked(false);
        ((CheckBoxPreference) prefs.findPreference("sound_on")).setChecked(false);
        ((ListPreference) prefs.findPreference("field_size")).setValue("3");
        ((ListPreference) prefs.findPreference("difficulty")).setValue("2");

        // The new values are stored but the game reads them only when it resumes.
        assertFalse(game.showNumbers);
        controller.pause().resume();
        assertTrue(game.showNumbers);
        assertTrue(game.showGrid);
        assertFalse(game.musicStones);
        assertFalse(game.soundOn);
        assertNull(game.soundPool);
        // The field size is not applied to the running game, which keeps its 40 columns.
        assertEquals(40, game.cols);

        controller.pause().stop().destroy();
        // Without the save, the next start begins a new game and so uses the new field size and
        // difficulty.
        GameActivity.deleteSave();
        start();
        assertEquals(120, game.cols);
        // Mines go only on the inner cells, one border line off each side: 118 × 98 = 11564 cells,
        // times 0.22 for difficulty 2, is 2544.08, truncated to 2544.
        assertEquals((int) (118 * 98 * 0.22f), game.mineCount);

        // the consent information is in, so the privacy entry shows the form
        assertTrue(UApp.instance.consentInfoUpdated);
        // The fragment of the settings activity built above is still reachable, so its privacy
        // entry can be used after the game restarted.
        android.preference.Preference privacy = prefs.findPreference("privacy");
        int shown = ShadowDialog.getShownDialogs().size();
        // The listener is called directly rather than through a click on the list.
        privacy.getOnPreferenceClickListener().onPreferenceClick(privacy);
        // Exactly one new dialog appears, the consent form with the message checked below.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Consent form (stand-in)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void anAssetErrorIsShownAndClosingItEndsTheScreenWithoutThrowing() {
        // The error is read from the application object when the activity starts, so it is set
        // before start().
        assertNull(UApp.instance.assetError);
        UApp.instance.assetError = "The game data cannot be read: tiles/";
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(UApp.instance.assetError, shadowOf(dialog).getMessage());
        // With the error set, no board view is built.
        assertNull(game.board);
        dialog.dismiss();
        idle(0);
        // Closing the error dialog finishes the activity.
        assertTrue(game.isFinishing());
        controller.pause().stop().destroy();
        // Nothing is saved for a screen that never had a game.
        assertFalse(GameActivity.hasSave());
    }

    @Test
    public void ratingIsAskedOnceAfterHalfAnHourOfPlay() {
        start();
        // First session: 29 minutes of play, not yet enough for the prompt.
        idle(29 * 60 * 1000);
        controller.pause().stop().destroy();
        start();
        String message = game.getString(R.string.vote_message);
        // The prompt is checked at start, and after 29 minutes it stays away.
        assertNull(showing(message));
        // Two more minutes bring the total over thirty, which only the next start notices.
        idle(2 * 60 * 1000);
        controller.pause().stop().destroy();

        start();
        // Play time summed over sessions now passes half an hour, so the prompt shows.
        AlertDialog vote = showing(message);
        vote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Accepting opens the store page for this app through a view intent.
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.mimeno.zensweeper", store.getDataString());
        controller.pause().stop().destroy();

        start();
        // Once answered, the prompt is not asked again.
        assertNull(showing(message));
    }

    @Test
    public void theSystemLanguageAndTheTitleApplyOnCreateResumeAndConfigurationChange() {
        // "+fr" adds a French language qualifier on top of the class's screen size.
        RuntimeEnvironment.setQualifiers("+fr");
        start();
        assertEquals("fr", Locale.getDefault().getLanguage());
        // The title keeps the same text under French.
        assertEquals("Hex Mines", game.getTitle().toString());
        assertEquals("Hex Mines", game.getSupportActionBar().getTitle().toString());

        game.setTitle("other");
        // A title changed while running is set back on resume.
        controller.pause().resume();
        assertEquals("Hex Mines", game.getTitle().toString());

        RuntimeEnvironment.setQualifiers("+de");
        // The configuration change applies the German qualifier both to the default locale and to
        // the activity's resources.
        controller.configurationChange();
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", game.getResources().getConfiguration().locale.getLanguage());
    }
}
