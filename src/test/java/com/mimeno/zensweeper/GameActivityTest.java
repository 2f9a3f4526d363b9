/*
 * Plays the game screen through synthetic touch events, toolbar and menu clicks and lifecycle
 * steps, and checks the board, score, stones, lotus charges, scrolling, zoom, saving and the end
 * dialog. The random generator is reseeded before each test so the mine layout repeats, and the
 * level is reset to the smallest field and easiest difficulty unless a test sets its own before
 * start(). Helpers mirror the board's hex geometry: odd columns sit half a row lower, so centerOf
 * adds rowOffset for them and neighbours picks the diagonal row below for odd columns and above
 * for even ones. Drawing is stepped by hand through frame(), which back-dates the board's last
 * frame time so each draw advances animations by 100 ms. Cell state is read by reflection from
 * private fields on the cell objects.
 */
package com.mimeno.zensweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.imaging.Utils.Size;

import com.mimeno.util.ToolbarItem;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowScaleGestureDetector;

/** The game screen's jobs, played through touch events, toolbar clicks and the lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GameActivityTest {
    ActivityController<GameActivity> controller;
    GameActivity game;
    /**
     * Event timestamp in milliseconds; each touch advances it 20 ms so gestures see ordered,
     * distinct times.
     */
    long time;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // A fixed seed makes the mine layout, and so every cell searched for below, the same on
        // each run.
        UApp.instance.random.setSeed(7);
        setLevel("0", "0");
    }

    static void setLevel(String fieldSize, String difficulty) {
        PreferenceManager.getDefaultSharedPreferences(UApp.instance).edit()
                .putString("field_size", fieldSize).putString("difficulty", difficulty).commit();
    }

    void start() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        frame();
    }

    /** Draws one frame, 100 ms after the last. */
    void frame() {
        // Moving the last frame time back makes this draw see 100 ms elapsed, so animations
        // advance by a fixed step.
        game.board.lastFrameTime -= 100;
        game.board.draw(canvas());
    }

    /** A canvas of the screen's size; a fresh one each time, as drawing leaves its record on it. */
    Canvas canvas() {
        View root = game.getWindow().getDecorView();
        return new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void touch(int action, float x, float y) {
        time += 20;
        // Down time 0 and meta state 0; only the event time, action and position matter here.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        game.board.dispatchTouchEvent(event);
        // Events come from a shared pool and go back to it after dispatch.
        event.recycle();
    }

    /** The view point of the hex center of cell (x, y), scrolled into view. */
    float[] centerOf(int x, int y) {
        GameActivity.GameView b = game.board;
        // The frame margin is added on both axes; for cell (5, 3), an odd column, cy is 3 row
        // pitches plus rowOffset plus half the frame height.
        float cx = x * b.colPitch + b.frameWidth / 2;
        float cy = y * b.rowPitch + ((x & 1) != 0 ? b.rowOffset : 0) + b.frameHeight / 2;
        // Scrolling to the point then drawing a frame updates viewLeft and viewTop, which turn the
        // board point into view coordinates.
        game.scrollX = (int) cx;
        game.scrollY = (int) cy;
        frame();
        return new float[]{cx - b.viewLeft, cy - b.viewTop};
    }

    void tap(int x, int y) {
        float[] p = centerOf(x, y);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
    }

    /**
     * Cell fields are private, so they are read by reflection; a missing field fails the test
     * instead of throwing a checked exception.
     */
    Object field(int x, int y, String name) {
        try {
            Object cell = game.cellAt(x, y);
            Field f = cell.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(cell);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    boolean is(int x, int y, String name) {
        return (Boolean) field(x, y, name);
    }

    /**
     * True only for an unopened cell whose mine state matches the argument, so it counts closed
     * mines or closed safe cells separately.
     */
    boolean closed(int x, int y, boolean mine) {
        return !is(x, y, "opened") && is(x, y, "mine") == mine;
    }

    /** The six neighbours of a cell on the board, by direction. */
    int[][] neighbours(int x, int y) {
        int[][] all = new int[6][];
        // For cell (4, 5), an even column, the diagonal neighbours are (3, 4) and (5, 4); for (5,
        // 5), an odd one, they are (4, 6) and (6, 6).
        int diagonal = (x & 1) != 0 ? y + 1 : y - 1;
        int[][] candidates = {{x, y + 1}, {x, y - 1}, {x - 1, y}, {x + 1, y}, {x - 1, diagonal}, {x + 1, diagonal}};
        int n = 0;
        for (int[] c : candidates)
            if (game.inBounds(c[0], c[1]))
                all[n++] = c;
        // Candidates off the board are dropped, so edge cells get fewer than six entries.
        return java.util.Arrays.copyOf(all, n);
    }

    int countNeighbours(int x, int y, boolean mine) {
        int n = 0;
        for (int[] c : neighbours(x, y))
            if (closed(c[0], c[1], mine))
                n++;
        return n;
    }

    void click(View v) {
        // Fails the test when the view has no click listener.
        assertTrue(v.performClick());
    }

    View toolbar(int index) {
        // The toolbar items are the siblings of the clear-mode button.
        return ((ViewGroup) game.findViewById(R.id.modeClear).getParent()).getChildAt(index);
    }

    View menuItem(int index) {
        return ((ViewGroup) game.findViewById(R.id.menu_panel)).getChildAt(index);
    }

    String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    @Test
    public void newGameFollowsTheLevelAndShowsItsState() {
        // Field size 2 gives 60 × 50; difficulty 3 places (int) (58 × 48 × 0.3f) = 835 mines on
        // the inner cells.
        setLevel("2", "3");
        start();
        assertEquals(60, game.cols);
        assertEquals(50, game.rows);
        assertEquals((int) (58 * 48 * 0.3f), game.mineCount);
        int closed = 0;
        for (int y = 0; y < game.rows; y++)
            for (int x = 0; x < game.cols; x++) {
                boolean border = x == 0 || y == 0 || x == game.cols - 1 || y == game.rows - 1;
                // The outer ring starts opened and never holds a mine.
                assertTrue(!border || is(x, y, "opened") && !is(x, y, "mine"));
                if (!is(x, y, "opened"))
                    closed++;
            }
        // safeTotal counts every closed cell, mines included, which is the number progress has to
        // reach.
        assertEquals(closed, game.safeTotal);
        // A new game starts with three lotus charges and an empty progress bar.
        assertEquals("3", text(R.id.lotusView));
        assertEquals("0", text(R.id.scoreView));
        assertEquals(0f, ((LinearLayout.LayoutParams) game.progressBar.getLayoutParams()).weight, 0f);
        assertEquals(1f, ((LinearLayout.LayoutParams) game.progressRest.getLayoutParams()).weight, 0f);
    }

    @Test
    public void clearTapOpensARippleAndAMineCountsAHit() {
        setLevel("1", "0");
        start();
        int zx = -1, zy = -1;
        // Searches for a closed safe cell with no mines around it and at least one closed safe
        // neighbour, so the ripple has something to open.
        for (int y = 1; y < game.rows - 1 && zx < 0; y++)
            for (int x = 1; x < game.cols - 1 && zx < 0; x++)
                if (closed(x, y, false) && game.countMines(x, y) == 0 && countNeighbours(x, y, false) > 0) {
                    zx = x;
                    zy = y;
                }
        assertTrue("a closed cell with no mines around", zx >= 0);
        int closedAround = countNeighbours(zx, zy, false);
        tap(zx, zy);
        assertTrue(is(zx, zy, "opened"));
        // The tap opens only the tapped cell at once.
        assertEquals(1, game.revealCount);
        assertEquals(closedAround, countNeighbours(zx, zy, false));
        frame();
        // One frame later the neighbours are still closed; the ripple opens them on the second
        // frame.
        assertEquals(closedAround, countNeighbours(zx, zy, false));
        frame();
        assertEquals(0, countNeighbours(zx, zy, false));
        // Each cell the ripple opens counts as one reveal, and the score equals the reveal count
        // when there are no hits.
        assertEquals(1 + closedAround, game.revealCount);
        assertEquals(String.valueOf(game.revealCount), text(R.id.scoreView));

        int[] mine = find(true);
        tap(mine[0], mine[1]);
        assertTrue(is(mine[0], mine[1], "opened"));
        assertEquals(1, game.lotusPenalties);
        assertEquals("1", text(R.id.lotusPenaltyView));
        // A mine hit costs 100 points.
        assertEquals(String.valueOf(game.revealCount - 100), text(R.id.scoreView));
    }

    int[] find(boolean mine) {
        for (int y = 1; y < game.rows - 1; y++)
            for (int x = 1; x < game.cols - 1; x++)
                if (closed(x, y, mine))
                    return new int[]{x, y};
        throw new AssertionError("no closed cell");
    }

    @Test
    public void flagModeLaysWhiteAndBlackStonesAndCountsThem() {
        start();
        click(game.findViewById(R.id.modeFlag));
        // The flag button switches the pick mode and marks only itself selected.
        assertEquals(GameActivity.PickMode.FLAG, game.pickMode);
        assertTrue(game.findViewById(R.id.modeFlag).isSelected());
        assertFalse(game.findViewById(R.id.modeClear).isSelected());

        int[] mine = find(true);
        tap(mine[0], mine[1]);
        assertTrue(is(mine[0], mine[1], "flagged"));
        // A stone on a mine is white, counts as a correct flag and scores 20.
        assertEquals(GameActivity.CellMark.WHITE, field(mine[0], mine[1], "mark"));
        assertEquals(1, game.correctFlags);
        assertEquals("20", text(R.id.scoreView));

        int[] safe = find(false);
        tap(safe[0], safe[1]);
        assertEquals(GameActivity.CellMark.BLACK, field(safe[0], safe[1], "mark"));
        assertEquals(1, game.wrongFlags);
        assertEquals("1", text(R.id.wrongFlagView));
        // A stone on a safe cell is black and costs 100, so 20 − 100 = −80.
        assertEquals("-80", text(R.id.scoreView));
        // Both stones count as progress, right or wrong.
        assertEquals(2, game.progressCount);
        assertEquals(2f / game.safeTotal, ((LinearLayout.LayoutParams) game.progressBar.getLayoutParams()).weight, 1e-6f);
    }

    @Test
    public void lotusResolvesNeighboursMendsHitsAndWrongStonesWhileChargesLast() {
        start();
        // Looks for a closed safe cell with both mined and safe closed neighbours, so the lotus
        // has both kinds to resolve.
        int lx = -1, ly = -1;
        for (int y = 1; y < game.rows - 1 && lx < 0; y++)
            for (int x = 1; x < game.cols - 1 && lx < 0; x++)
                if (closed(x, y, false) && countNeighbours(x, y, true) > 0 && countNeighbours(x, y, false) > 0) {
                    lx = x;
                    ly = y;
                }
        assertTrue(lx >= 0);
        int mines = countNeighbours(lx, ly, true);
        click(game.findViewById(R.id.modeLotus));
        tap(lx, ly);
        // Each lotus use spends one of the three charges.
        assertEquals(2, game.lotusCharges);
        assertEquals(GameActivity.CellMark.LOTUS, field(lx, ly, "mark"));
        // Every mine around the lotus becomes a correct flag and every neighbour counts as opened.
        assertEquals(mines, game.correctFlags);
        for (int[] c : neighbours(lx, ly))
            assertTrue(is(c[0], c[1], "opened"));

        // a hit mine becomes a stone
        int[] mine = find(true);
        click(game.findViewById(R.id.modeClear));
        tap(mine[0], mine[1]);
        assertEquals(1, game.lotusPenalties);
        click(game.findViewById(R.id.modeLotus));
        tap(mine[0], mine[1]);
        // The lotus on a hit mine removes the hit penalty and turns the mine into a correct stone.
        assertEquals(0, game.lotusPenalties);
        assertEquals(mines + 1, game.correctFlags);
        assertTrue(is(mine[0], mine[1], "flagged"));
        assertEquals(1, game.lotusCharges);

        // a wrong stone is taken away
        int[] safe = find(false);
        click(game.findViewById(R.id.modeFlag));
        tap(safe[0], safe[1]);
        assertEquals(1, game.wrongFlags);
        click(game.findViewById(R.id.modeLotus));
        // Tapping the lotus cell again spends no charge and changes nothing.
        tap(lx, ly); // the lotus is no wrong stone
        assertEquals(1, game.wrongFlags);
        assertEquals(1, game.lotusCharges);
        assertEquals(GameActivity.CellMark.LOTUS, field(lx, ly, "mark"));
        tap(safe[0], safe[1]);
        // The lotus on a black stone removes it and opens the safe cell beneath.
        assertEquals(0, game.wrongFlags);
        assertFalse(is(safe[0], safe[1], "flagged"));
        assertTrue(is(safe[0], safe[1], "opened"));
        assertEquals(0, game.lotusCharges);

        // no charges: nothing happens
        int[] other = find(false);
        int progress = game.progressCount;
        // With no charges left a lotus tap does nothing, progress included.
        tap(other[0], other[1]);
        assertFalse(is(other[0], other[1], "opened"));
        assertEquals(progress, game.progressCount);
    }

    @Test
    public void tapOnANumberWhoseMinesAreMarkedOpensItsOtherNeighbours() {
        start();
        int nx = -1, ny = -1;
        // Scans the whole board, border included, for an opened safe number cell with closed mines
        // and closed safe cells around it.
        for (int y = 0; y < game.rows && nx < 0; y++)
            for (int x = 0; x < game.cols && nx < 0; x++)
                if (is(x, y, "opened") && !is(x, y, "mine") && countNeighbours(x, y, true) > 0
                        && countNeighbours(x, y, false) > 0) {
                    nx = x;
                    ny = y;
                }
        assertTrue(nx >= 0);
        tap(nx, ny);
        assertTrue(countNeighbours(nx, ny, false) > 0);
        // Tapping a number whose mines are not all marked opens nothing.
        assertEquals(0, game.revealCount);

        click(game.findViewById(R.id.modeFlag));
        // Marks every mine around the number with a stone.
        for (int[] c : neighbours(nx, ny))
            if (closed(c[0], c[1], true))
                tap(c[0], c[1]);
        click(game.findViewById(R.id.modeClear));
        int safeAround = countNeighbours(nx, ny, false);
        tap(nx, ny);
        assertEquals(0, countNeighbours(nx, ny, false));
        // Opened empty cells may reveal further cells, so the count can exceed the safe
        // neighbours.
        assertTrue(game.revealCount >= safeAround);
    }

    @Test
    public void dragScrollsFlingGoesOnPinchAndZoomItemsZoomAndTheZoomIsKept() {
        // The largest field lets the view scroll far in each direction, and cell (60, 50) is
        // central enough that the drag below is not clamped.
        setLevel("3", "0");
        start();
        float[] p = centerOf(60, 50);
        int startX = game.scrollX, startY = game.scrollY;
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_MOVE, p[0] - 40, p[1] - 30);
        // Dragging the finger left and up by (40, 30) scrolls the view by the same amount the
        // other way.
        assertEquals(startX + 40, game.scrollX);
        assertEquals(startY + 30, game.scrollY);
        touch(MotionEvent.ACTION_MOVE, p[0] - 80, p[1] - 60);
        touch(MotionEvent.ACTION_UP, p[0] - 80, p[1] - 60);
        int dragged = game.scrollX;
        idle(100);
        frame();
        // Releasing after a moving drag starts a fling that keeps scrolling after 100 ms and one
        // frame.
        assertTrue(game.scrollX > dragged);
        assertTrue(game.scrollY > startY + 60);

        float zoom = game.zoom;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = coords[0].y = 100;
        coords[1].x = coords[1].y = 200;
        // A second finger goes down as pointer index 1, shifted into the action's pointer index
        // bits.
        game.board.dispatchTouchEvent(MotionEvent.obtain(0, time += 20,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        ScaleGestureDetector detector = getDetector();
        ShadowScaleGestureDetector pinch = Shadow.extract(detector);
        // The shadow detector's scale factor and focus are set by hand, and its listener is called
        // directly to run the game's pinch handling.
        pinch.setScaleFactor(1.5f);
        pinch.setFocusXY(150, 150);
        pinch.getListener().onScaleBegin(detector);
        pinch.getListener().onScale(detector);
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertEquals(zoom * 1.5f, game.zoom, 1e-4f);
        // The new zoom is stored in the cur_scale preference.
        assertEquals(game.zoom, UApp.instance.getFloatPref("cur_scale", 0), 0f);

        click(menuItem(3));
        // Menu item 3 zooms in by 1.2.
        assertEquals(zoom * 1.5f * 1.2f, game.zoom, 1e-4f);
        click(menuItem(4));
        click(menuItem(4));
        // Two steps out by 1.2 from 1.5 × 1.2 leave 1.5 / 1.2 = 1.25 times the starting zoom.
        float kept = zoom * 1.5f / 1.2f;
        assertEquals(kept, game.zoom, 1e-4f);
        controller.pause().stop().destroy();
        start();
        // The stored zoom is used by the next start.
        assertEquals(kept, game.zoom, 1e-4f);
    }

    ScaleGestureDetector getDetector() {
        try {
            // The game's scale detector is private to the board view, so reflection fetches it for
            // the shadow.
            Field f = GameActivity.GameView.class.getDeclaredField("scaleDetector");
            f.setAccessible(true);
            return (ScaleGestureDetector) f.get(game.board);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void menuItemAndKeyShowAndHideThePanelWhichHidesItself() {
        start();
        View panel = game.findViewById(R.id.menu_panel);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        click(toolbar(3));
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(toolbar(3));
        // Hiding clears menuVisible at once, but the panel stays visible until its animation ends.
        assertFalse(game.menuVisible);
        idle(300);
        // 300 ms and one draw let the hide animation finish and make the panel invisible.
        game.getWindow().getDecorView().draw(canvas());
        assertEquals(View.INVISIBLE, panel.getVisibility());

        game.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(game.menuVisible);
        // A panel opened with the menu key hides itself after about five seconds: still shown at
        // 4.9 s, hidden by 5.1 s.
        idle(4900);
        assertTrue(game.menuVisible);
        idle(200);
        assertFalse(game.menuVisible);
    }

    @Test
    public void soundItemTogglesTheSettingItsIconAndTheSounds() {
        start();
        ToolbarItem sound = game.findViewById(R.id.soundButton);
        assertNotNull(game.soundPool);
        click(sound);
        // Turning sound off stores the preference, releases the sound pool and swaps the top icon.
        assertFalse(UApp.instance.getBooleanPref("sound_on", true));
        assertNull(game.soundPool);
        // Index 1 of the compound drawables is the top one, where the toolbar item shows its icon.
        assertEquals(R.drawable.sound_off, shadowOf(sound.getCompoundDrawables()[1]).getCreatedFromResId());
        click(sound);
        assertTrue(UApp.instance.getBooleanPref("sound_on", false));
        assertNotNull(game.soundPool);
        assertEquals(R.drawable.sound_on, shadowOf(sound.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void leavingSavesAndTheNextStartRestoresButNotAFileWithoutTheMagicNumber() throws Exception {
        start();
        click(game.findViewById(R.id.modeFlag));
        int[] mine = find(true);
        tap(mine[0], mine[1]);
        boolean[] before = snapshot();
        controller.pause().stop().destroy();
        // Destroying the activity with a game in progress writes the save file.
        assertTrue(GameActivity.hasSave());

        // A different seed would give a different new game, so an equal board below proves it came
        // from the save.
        UApp.instance.random.setSeed(99);
        start();
        assertEquals(1, game.correctFlags);
        assertEquals(GameActivity.PickMode.FLAG, game.pickMode);
        // The turn state is restored as it was left after one stone.
        assertTrue(game.blackTurn);
        assertTrue(java.util.Arrays.equals(before, snapshot()));
        controller.pause().stop().destroy();

        // Overwrites the save with 64 bytes that lack the save's magic number.
        try (FileOutputStream out = UApp.instance.openFileOutput("cur_save.dat", 0)) {
            out.write(new byte[64]);
        }
        start();
        // The bad file is ignored and a new game begins, so the earlier stone and board are gone.
        assertEquals(0, game.correctFlags);
        assertFalse(java.util.Arrays.equals(before, snapshot()));
    }

    boolean[] snapshot() {
        // Three flags per cell, mine, opened and flagged, laid out row by row.
        boolean[] all = new boolean[game.cols * game.rows * 3];
        for (int i = 0; i < game.cols * game.rows; i++) {
            int x = i % game.cols, y = i / game.cols;
            all[3 * i] = is(x, y, "mine");
            all[3 * i + 1] = is(x, y, "opened");
            all[3 * i + 2] = is(x, y, "flagged");
        }
        return all;
    }

    @Test
    public void theEndShowsTheResultsPlaysTheMusicAndClosingEndsTheScreen() {
        start();
        click(game.findViewById(R.id.modeFlag));
        // One step short of the end, so the next correct stone finishes the game.
        game.progressCount = game.safeTotal - 1;
        int[] mine = find(true);
        tap(mine[0], mine[1]);
        assertTrue(game.gameOver);
        // The result dialog appears after a delay; 1.5 s is enough.
        idle(1500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        // no errors: message 0; the score is 20 for the stone and 100 for each charge left
        assertTrue(message, message.startsWith("Flawless!"));
        // The score is 20 for the stone plus 100 for each of the three unused charges, 320.
        assertTrue(message, message.contains("Errors: 0 (0%)\nScore: 320"));
        assertTrue(message, message.contains("New high score!"));
        assertEquals(320, UApp.instance.getIntPref("high_score", 0));
        assertNotNull(game.musicPlayer);

        game.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // After the game ends the menu key no longer opens the panel.
        assertFalse(game.menuVisible);

        dialog.dismiss();
        idle(0);
        assertTrue(game.isFinishing());
        controller.pause();
        // A finished game leaves no save behind.
        assertFalse(GameActivity.hasSave());
    }

    @Test
    public void resultMessageFollowsTheErrorShare() {
        start();
        game.mineCount = 100;
        game.wrongFlags = 6;
        // Filling progress and calling updateHud ends the game without any taps.
        game.progressCount = game.safeTotal;
        game.updateHud();
        idle(1500);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Well done."));
        // The error share is wrong stones over mines: 6 of 100 is 6%, which gives the second
        // result message.
        assertTrue(message, message.contains("Errors: 6 (6%)"));
        // The score is negative here, so no high score is recorded.
        assertFalse(message, message.contains("New high score!"));
    }

    @Test
    public void minesAreCountedOverTheSixHexNeighboursOfBothColumnParities() {
        setLevel("1", "3");
        start();
        GameActivity.GameView b = game.board;
        for (int y = 0; y < game.rows; y++)
            for (int x = 0; x < game.cols; x++) {
                // a neighbour's hex center lies one row pitch away, a non-neighbour's much further
                int expected = 0;
                // Checks a 5 × 5 window around each cell, clipped to the board, and counts mines
                // by distance between hex centres rather than by the neighbour offsets.
                for (int v = Math.max(0, y - 2); v < Math.min(game.rows, y + 3); v++)
                    for (int u = Math.max(0, x - 2); u < Math.min(game.cols, x + 3); u++) {
                        double dx = (u - x) * b.colPitch;
                        // Odd columns sit rowOffset lower, so the parity difference of the two
                        // columns shifts the vertical distance.
                        double dy = (v - y) * b.rowPitch + ((u & 1) - (x & 1)) * b.rowOffset;
                        double d = Math.hypot(dx, dy);
                        // A neighbour's centre is one row pitch away; 1.2 row pitches separates
                        // them from farther cells.
                        if (d > 0 && d < b.rowPitch * 1.2 && is(u, v, "mine"))
                            expected++;
                    }
                assertEquals("cell " + x + "," + y, expected, game.countMines(x, y));
            }
    }

    @Test
    public void tileAtFindsTheHexUnderAPointInBothColumnParities() {
        start();
        GameActivity.GameView b = game.board;
        // Columns 4 and 5 cover both parities.
        for (int x = 4; x < 6; x++) {
            float[] p = centerOf(x, 5);
            assertTrue(new Size(x, 5).sameAs(b.tileAt(p[0], p[1])));
            // just right of the left vertex, above and below it: the left neighbours up and down
            float edgeX = p[0] - b.hexWidth / 2 + 2;
            // Left of an odd column the left column sits higher, so its upper neighbour is in the
            // same row; left of an even column it is one row up.
            int upper = (x & 1) != 0 ? 5 : 4;
            assertTrue(new Size(x - 1, upper).sameAs(b.tileAt(edgeX, p[1] - b.rowOffset * 0.8f)));
            assertTrue(new Size(x - 1, upper + 1).sameAs(b.tileAt(edgeX, p[1] + b.rowOffset * 0.8f)));
            // At the vertex's own height the point is still inside the tapped hex.
            assertTrue(new Size(x, 5).sameAs(b.tileAt(edgeX, p[1])));
        }
    }
}
