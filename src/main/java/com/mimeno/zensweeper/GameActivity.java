/*
 * Runs a hexagonal minesweeper game: the activity holds the board model (a row-major list of cells
 * laid out in columns, with odd columns drawn half a row lower), the score counters, sounds, menu
 * and save file, while the inner GameView draws the board and turns touches into moves. A tap goes
 * from onTouchEvent through tileAt to openCell, markCell or useLotus, which change cells and
 * counters; updateHud then refreshes the display and, once progressCount reaches safeTotal, shows
 * the result. Opening spreads in waves: cells are queued as OPEN_REQ and each frame's
 * advanceAnimations promotes them and floods onward, so the model keeps changing while it is
 * drawn. onCreate must build the view and load bitmaps before a game is loaded or started and laid
 * out; onPause writes the state to a private file that loadGame reads back.
 */
package com.mimeno.zensweeper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import app.imaging.DebugLog;
import app.imaging.Utils;
import app.imaging.Utils.Size;

import com.mimeno.util.ToolbarItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

/**
 * Keeps the game model in plain fields that the inner GameView reads and changes directly; board
 * being null marks an activity that was destroyed or that stopped in onCreate after showing an
 * error dialog.
 */
public class GameActivity extends AdActivity {
    private static final float[] TILE_SIZES = {
            33.0f,
            38.5f,
            44.0f,
            55.0f,
            66.0f,
            77.0f,
            88.0f};
    /**
     * Share of interior cells that become mines, indexed by the difficulty preference; index 1 on
     * a 40 by 33 field gives (int)(38*31*0.1617) = 190 mines.
     */
    private static final float[] MINE_DENSITY = {
            0.12f,
            0.1617f,
            0.22f,
            0.3f};
    /**
     * {cols, rows} pairs indexed by the field_size preference; the first gives 20*17 = 340 cells.
     */
    private static final int[][] FIELD_SIZES = {
            {20, 17},
            {40, 33},
            {60, 50},
            {120, 100},
    };
    /**
     * Last seen size of the ad container, used by the layout listener in onCreate to reload the
     * banner when the width changes; zero means nothing recorded yet.
     */
    int lastWidth;
    int lastHeight;
    /**
     * Two views in one LinearLayout whose weights updateHud sets to the fraction of progress done
     * and its remainder.
     */
    View progressRest;
    View progressBar;
    TextView lotusText;
    TextView wrongFlagText;
    TextView lotusPenaltyText;
    TextView flagsText;
    TextView scoreText;
    GameView board;
    /**
     * Posted by setMenuVisible to hide the menu five seconds after it was last shown; it checks
     * board because it can still run after onDestroy has cleared it.
     */
    private Runnable hideMenuTask = new Runnable() {
        @Override
        public void run() {
            if (GameActivity.this.board == null) {
                return;
            }
            GameActivity.this.setMenuVisible(false);
        }
    };

    /**
     * Scale of the board relative to the 66-pixel base tile; clamped to 0.5..4 whenever the layout
     * is recomputed for zooming, and stored in the cur_scale preference.
     */
    float zoom = 1f;

    /**
     * Set only when the result dialog appears; onPause then deletes the save instead of writing
     * it.
     */
    boolean won;

    // these below are serialized
    static enum PickMode {
        CLEAR, FLAG, LOTUS
    }

    /**
     * What a tap on an unopened cell does; a new game restores it from the cur_pickmode preference
     * that the mode buttons write.
     */
    PickMode pickMode;
    /**
     * Flipped by every markCell, so placed stones alternate between the WHITE and BLACK marks.
     */
    boolean blackTurn;

    /**
     * Board coordinates of the point shown at the center of the view; clampScroll keeps them
     * inside the limits computed by updateBounds.
     */
    int scrollX;
    int scrollY;

    /**
     * One hex cell. opened is also set by flagging and by a lotus, so a flagged cell counts as
     * opened for the neighbor counts; progress counts down the seconds left of the 0.8-second
     * animation named by state, and advanceAnimations drives it to DONE.
     */
    private static class Cell {
        float progress;
        CellState state;
        CellMark mark;
        boolean mine;
        boolean flagged;
        boolean opened;

        // 0..1
        float progressValue() {
            // Closed cells count fully, finished open or flagged cells count zero, and an
            // animating cell falls from 1 to 0 as its progress runs out; 0.4 s left gives 0.5.
            if (isClosed()) return 1;
            if (state != CellState.OPENING && state != CellState.OPEN_REQ && state != CellState.SETFLAG)
                return 0f;
            return progress / 0.8f;
        }

        /**
         * Covered in the sense used for groove drawing: unopened, any mine even after it was hit
         * or flagged, or a lotus-marked cell.
         */
        boolean isCovered() {
            return !opened || mine || flagged && mark == CellMark.LOTUS;
        }

        boolean isClosed() {
            return !opened;
        }

        boolean isClosedMine() {
            return !opened && mine;
        }

        boolean isOpenedSafe() {
            return opened && !flagged && !mine;
        }

        /**
         * Does nothing for a cell already opened or flagged, so a flood passing again never
         * restarts its animation.
         */
        void open() {
            if (opened) {
                return;
            }
            opened = true;
            state = CellState.OPENING;
            progress = 0.8f; // anim time
        }

        /**
         * Like open, but the OPEN_REQ state tells advanceAnimations to continue the flood from
         * this cell once its animation is a little under way.
         */
        void requestOpen() {
            if (opened) {
                return;
            }
            opened = true;
            state = CellState.OPEN_REQ;
            progress = 0.8f; // anim time
        }

        /**
         * Overwrites any earlier state; the caller updates the counters.
         */
        void setMark(CellMark mark) {
            opened = true;

            flagged = true;
            this.mark = mark;
            state = CellState.SETFLAG;
            progress = 0.8f; // anim time
        }

        /**
         * Clearing mine after marking means a lotus placed on a mine takes that mine off the
         * field.
         */
        void setLotus() {
            setMark(CellMark.LOTUS);
            mine = false;
        }
    }

    enum CellMark {WHITE, BLACK, LOTUS }

    enum CellState { DONE, OPENING, OPEN_REQ, SETFLAG }

    /**
     * Row-major board of cols*rows entries, cell (x, y) at index y*cols+x.
     */
    ArrayList<Cell> cells = new ArrayList<Cell>();

    /**
     * Number of mines placed; the result dialog divides the error count by it.
     */
    int mineCount;
    /**
     * Cells still hidden after the start-up reveal of the border, mines included; flags, lotuses
     * and hits count toward progressCount as well as reveals, and the game ends when it reaches
     * this total.
     */
    int safeTotal;

    /**
     * Each reveal, flag, lotus and mine hit adds one; drives the progress bar and the end of the
     * game.
     */
    int progressCount;
    /**
     * Cells opened by floods, worth one point each.
     */
    int revealCount;
    int correctFlags;
    int wrongFlags;
    int lotusPenalties;

    /**
     * Remaining lotus uses, three per new game; each one left adds 100 points to the final score.
     */
    int lotusCharges;

    int cols;
    int rows;

    int fieldSizeIndex;
    int difficulty;

    boolean showNumbers;
    boolean showGrid;
    boolean musicStones;

    /**
     * Next entry of flagSounds to play when musicStones is on; wraps after the fourth.
     */
    int flagSoundIndex;
    /**
     * Clicks in a row from delayed opens, used to lower their volume; a tap sound resets it.
     */
    int tapStreak;

    private static final String SAVE_FILENAME = "cur_save.dat";
    /**
     * First int of the save file; loadGame rejects a file that does not start with it.
     */
    private static final int SAVE_MAGIC = 428334957;

    // device-dependent things, not serialized
    float density;

    String tileDir = "tiles/";
    /**
     * The order is fixed because drawing refers to bitmaps by their index in this list, and
     * GameView.bitmaps holds one entry for each.
     */
    String[] tileFiles = new String[]{ // true sizes: 66, 72, 80
            "sand4.jpg",       "clouds.jpg",   "closed.png",      "bomb.png",
            "stone.png",   "stone_fail.png",   "n1.png",           "n2.png",
            "n3.png",                 "n4.png",   "n5.png",                 "n6.png",

            "groove_1.png",   "groove_2.png", "groove_3.png",   "groove_4.png",
            "groove_5.png",   "groove_6.png",
            "groove_1a.png",  "groove_2a.png", "groove_3a.png",  "groove_4a.png",
            "groove_5a.png",  "groove_6a.png", "border.png",   "stone_black.png",
            "lotus.png", "grid.png",
    };

    /**
     * Sample ids returned by SoundPool.load; each loadSounds call assigns them anew for its pool.
     */
    int soundLotus, soundFlag, soundMiss;
    int[] clickSounds = new int[3];
    int[] flagSounds = new int[4];

    boolean gameOver = false;
    boolean menuVisible = false;
    /**
     * Main-thread handler that runs the menu auto-hide.
     */
    private Handler handler = new Handler();

    boolean soundOn = false;
    SoundPool soundPool = null;
    MediaPlayer musicPlayer = null;

    /**
     * Creates the pool once and loads every sample; returns early when sounds are already loaded,
     * so applySoundSetting can call it repeatedly. Up to five samples can play at once.
     */
    private void loadSounds() {
        if (soundPool != null)
            return;

        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        clickSounds[0] = soundPool.load(this, R.raw.click1, 1);
        clickSounds[1] = soundPool.load(this, R.raw.click2, 1);
        clickSounds[2] = soundPool.load(this, R.raw.click3, 1);

        flagSounds[0] = soundPool.load(this, R.raw.flag1, 1);
        flagSounds[1] = soundPool.load(this, R.raw.flag2, 1);
        flagSounds[2] = soundPool.load(this, R.raw.flag3, 1);
        flagSounds[3] = soundPool.load(this, R.raw.flag4, 1);

        soundLotus  = soundPool.load(this, R.raw.lotus, 1);

        soundFlag   = soundPool.load(this, R.raw.flag, 1);
        soundMiss   = soundPool.load(this, R.raw.miss, 1);
    }

    public static void deleteSave() {
        UApp.instance.deleteFile(SAVE_FILENAME);
    }

    // Field operations

    private void openEmptyArea(int x, int y) {
        // Opens the connected area of cells with no neighboring mines starting at (x, y), plus the
        // numbered cells around it, at once and without the wave delay; newGame uses it to uncover
        // the start area. A mine stops it, and a numbered cell is opened but not expanded.
        if (!inBounds(x, y))
            return;

        Cell start = cellAt(x, y);
        if (start.opened || start.mine)
            return;

        // Size serves as an (x, y) pair: width holds the column and height the row. A cell may be
        // pushed several times; the opened check after popping skips repeats.
        Stack<Size> stack = new Stack<Size>();
        stack.push(new Size(x, y));
        // iterative flood fill to avoid deep recursion
        while (!stack.isEmpty()) {
            Size pop = stack.pop();
            x = pop.width;
            y = pop.height;
            Cell cell = cellAt(x, y);

            if (cell.opened || cell.mine)
                continue;

            ++revealCount;
            ++progressCount;
            cell.open();

            int mcount = countMines(x, y);
            if (mcount != 0)
                continue;

            int lx = x - 1;
            if (lx >= 0)
                stack.push(new Size(lx, y));
            int rx = x + 1;
            if (rx < cols)
                stack.push(new Size(rx, y));

            int uy = y - 1;
            if (uy >= 0)
                stack.push(new Size(x, uy));
            int dy = y + 1;
            if (dy < rows)
                stack.push(new Size(x, dy));

            // The two diagonal neighbors lie in the row below for odd columns and the row above
            // for even ones, because odd columns are drawn half a row lower; every neighbor walk
            // here uses the same rule.
            int ny = (x & 1) != 0 ? dy : uy;
            if (ny >= 0 && ny < rows) {
                if (lx >= 0)
                    stack.push(new Size(lx, ny));
                if (rx < cols)
                    stack.push(new Size(rx, ny));
            }
        }
    }

    /**
     * Mode 1 marks one closed safe cell OPEN_REQ and stops; the spread continues when
     * advanceAnimations calls back with mode 2 for that cell, which skips the checks and walks its
     * neighbors with mode 1. Any other mode opens the cell at once and recurses through zero-count
     * cells. Counters rise when a cell is requested, not when its animation ends.
     */
    private void openFlood(int x, int y, int mode) {
        if (mode == 2) {
            // continue a delayed open from an already opened cell
            mode = 1;
        } else {
            Cell cell = cellAt(x, y);
            if (cell.opened || cell.mine) {
                return;
            }

            ++revealCount;
            ++progressCount;

            if (mode == 1) {
                cell.requestOpen();
                return;
            } else {
                cell.open();
            }
        }

        // Only a cell with no neighboring mines spreads the wave further.
        int mcount = countMines(x, y);
        if (mcount != 0)
            return;

        int lx = x - 1;
        if (lx >= 0) openFlood(lx, y, mode);
        int rx = x + 1;
        if (rx < cols) openFlood(rx, y, mode);

        int uy = y - 1;
        if (uy >= 0) openFlood(x, uy, mode);
        int dy = y + 1;
        if (dy < rows) openFlood(x, dy, mode);

        int ny = (x & 1) != 0 ? dy : uy;
        if (ny >= 0 && ny < rows) {
            if (lx >= 0) openFlood(lx, ny, mode);
            if (rx < cols) openFlood(rx, ny, mode);
        }
    }


    /**
     * Final score: base score plus 100 per unused lotus; 250 reveals, 40 correct flags, one wrong
     * flag and two charges left give 250+800-100+200 = 1150.
     */
    private int totalScore() {
        return baseScore() + lotusCharges * 100;
    }

    /**
     * Shown live in the HUD: one point per revealed cell, 20 per correct flag, minus 100 for each
     * wrong flag and each mine hit.
     */
    private int baseScore() {
        return revealCount + correctFlags * 20 - wrongFlags * 100 - lotusPenalties * 100;
    }


    static public boolean hasSave() {
        File f = UApp.instance.getFileStreamPath(SAVE_FILENAME);
        return f.exists();
    }

    /**
     * Builds a fresh field from the field_size and difficulty preferences, places mines only in
     * interior cells and opens the border area before zeroing the counters, so start-up reveals
     * earn no score. board must already exist, since this ends by asking it to recenter; clearing
     * cells first also drops any cells a failed loadGame appended.
     */
    private void newGame() {
        cells.clear();

        pickMode = PickMode.values()[UApp.instance.getIntPref("cur_pickmode", 0)];
        blackTurn = false;

        fieldSizeIndex = UApp.instance.getIntPrefFromString("field_size", 1);
        difficulty = UApp.instance.getIntPrefFromString("difficulty", 1);

        float minePercent = MINE_DENSITY[difficulty];

        int size[] = FIELD_SIZES[fieldSizeIndex];
        cols = size[0];
        rows = size[1];

        int cellCount = cols * rows;
        cells.ensureCapacity(cellCount);
        for (int i = 0; i < cellCount; i++) {
            cells.add(new Cell());
        }

        lotusCharges = 3;
        // Mines go only into the (cols-2)*(rows-2) interior, at least one; on 20 by 17 with
        // difficulty 1 that is (int)(18*15*0.1617) = 43.
        mineCount = Math.max((int) ((cols - 2) * (rows - 2) * minePercent), 1);

        Random rnd = UApp.instance.random;
        // A draw that lands on an existing mine is repeated, so exactly mineCount distinct
        // interior cells become mines.
        for (int i = 0; i < mineCount; ) {
            Cell cell = cellAt(1 + rnd.nextInt(cols - 2), 1 + rnd.nextInt(rows - 2));
            if (!cell.mine) {
                cell.mine = true;
                i++;
            }
        }

        // Border cells are never mines, so every one of them opens here, and those with no
        // neighboring mines spread inward.
        for (int i = 0; i < cols; i++) {
            openEmptyArea(i, 0);
            openEmptyArea(i, rows - 1);
        }
        for (int i = 0; i < rows; i++) {
            openEmptyArea(0, i);
            openEmptyArea(cols - 1, i);
        }
        // Everything not revealed by the start-up pass, mines included.
        safeTotal = cols * rows - revealCount;
        progressCount = 0; // again for score
        revealCount = 0;
        correctFlags = 0;
        wrongFlags = 0;
        lotusPenalties = 0;

        board.requestRecenter();
    }

    // other stuff

    private void playMusic(int id) {
        if (!soundOn)
            return;

        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }

        musicPlayer = MediaPlayer.create(this, id);
        musicPlayer.start();
    }


    long lastSoundTime;

    /**
     * A true argument plays at full volume and resets the streak. Otherwise the sound is dropped
     * within 200 ms of the previous one, and the volume falls 0.1 per click in a streak down to
     * 0.3: the first gives 0.9, the seventh and later 0.3. Both paths push lastSoundTime 200 ms
     * ahead.
     */
    private void playClick(boolean fail) {

        long now = System.currentTimeMillis();
        int sound = clickSounds[UApp.instance.random.nextInt(clickSounds.length)];

        if (fail) {
            playSound(sound);
            tapStreak = 0;
        } else {
            if (now < lastSoundTime)
                return;

            tapStreak++;

            float factor = 1.0f - tapStreak * 0.1f;

            playSoundAt(sound, Math.max(factor, 0.3f), 0);
        }

        lastSoundTime = now + 200; // throttle repeated clicks
    }

    /**
     * Priority 10, above the 0 used for the quieter streak clicks.
     */
    private void playSound(int sound) {
        if (soundPool != null)
            soundPool.play(sound, 1f, 1f, 10, 0, 1.f);
    }

    private void playSoundAt(int sound, float volume, int priority) {
        if (soundPool != null)
            soundPool.play(sound, volume, volume, priority, 0, 1.f);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyLocale();
    }

    /**
     * Counts mines among the up to six hex neighbors: left and right in the same row, above and
     * below, and the two diagonals in the row picked by column parity. Cells past the edge are
     * skipped, so border cells have fewer neighbors.
     */
    int countMines(int x, int y) {
        int count = 0;
        if ((x - 1 >= 0 && cellAt(x - 1, y).mine))
            count++;

        if (x + 1 < cols && cellAt(x + 1, y).mine)
            count++;

        int ty = y - 1;
        if ((ty >= 0 && cellAt(x, ty).mine))
            count++;
        ty = y + 1;
        if ((ty < rows && cellAt(x, ty).mine))
            count++;

        if ((x & 1) != 0)
            ty = y + 1;
        else
            ty = y - 1;
        if (ty >= 0 && ty < rows) {
            if ((x - 1 >= 0 && cellAt(x - 1, ty).mine))
                count++;

            if (x + 1 < cols && cellAt(x + 1, ty).mine)
                count++;
        }
        return count;
    }

    /**
     * Same neighbor walk as countMines, counting cells with opened false; flagged cells count as
     * opened here.
     */
    int countUnopened(int x, int y) {
        int count = 0;
        if ((x - 1 >= 0 && cellAt(x - 1, y).isClosed()))
            count++;

        if (x + 1 < cols && cellAt(x + 1, y).isClosed())
            count++;

        int ty = y - 1;
        if (ty >= 0 && cellAt(x, ty).isClosed())
            count++;

        ty = y + 1;
        if (ty < rows && cellAt(x, ty).isClosed())
            count++;

        if ((x & 1) != 0)
            ty = y + 1;
        else
            ty = y - 1;
        if (ty >= 0 && ty < rows) {
            if ((x - 1 >= 0 && cellAt(x - 1, ty).isClosed()))
                count++;

            if (x + 1 < cols && cellAt(x + 1, ty).isClosed())
                count++;
        }
        return count;
    }

    /**
     * Counts neighbors that are mines and still unopened, that is neither hit nor flagged; zero
     * means every nearby mine is accounted for.
     */
    int countUnopenedMines(int x, int y) {
        int count = 0;
        if ((x - 1 >= 0 && cellAt(x - 1, y).isClosedMine()))
            count++;

        if (x + 1 < cols && cellAt(x + 1, y).isClosedMine())
            count++;

        int ty = y - 1;
        if (ty >= 0 && cellAt(x, ty).isClosedMine())
            count++;

        ty = y + 1;
        if (ty < rows && cellAt(x, ty).isClosedMine())
            count++;

        if ((x & 1) != 0)
            ty = y + 1;
        else
            ty = y - 1;
        if (ty >= 0 && ty < rows) {
            if ((x - 1 >= 0 && cellAt(x - 1, ty).isClosedMine()))
                count++;

            if (x + 1 < cols && cellAt(x + 1, ty).isClosedMine())
                count++;
        }
        return count;
    }

    /**
     * Used by the lotus: a safe neighbor is queued to open, while a neighbor that stays closed and
     * holds a mine goes through markCell, so it scores as a correct flag and takes the next stone
     * color.
     */
    void revealNeighbor(int x, int y) {
        if (!inBounds(x, y)) {
            return;
        }
        openCell(x, y);
        Cell cell = cellAt(x, y);
        // an unopened mine gets marked
        if (!cell.opened && cell.mine) {
            markCell(x, y);
        }
    }

    /**
     * Starts a wave-style open at (x, y); out-of-range positions are ignored, so callers may pass
     * neighbor coordinates without checking them.
     */
    void openCell(int x, int y) {
        if (!inBounds(x, y)) {
            return;
        }
        openFlood(x, y, 1);
    }

    /**
     * Sums progressValue over the six neighbors: each closed neighbor adds 1, an animating one
     * between 0 and 1, and a finished opened or flagged one 0. A total of 0 means nothing nearby
     * is hidden any more, and onDraw then leaves out this cell's number.
     */
    float neighborOpenness(int x, int y) {
        float total = 0;
        if (x - 1 >= 0) {
            total += cellAt((x - 1), y).progressValue();
        }
        if (x + 1 < cols) {
            total += cellAt((x + 1), y).progressValue();
        }
        int ty = y - 1;
        if (ty >= 0) {
            total += cellAt(x, ty).progressValue();
        }
        ty = y + 1;
        if (ty < rows) {
            total += cellAt(x, ty).progressValue();
        }
        if ((x & 1) != 0)
            ty = y + 1;
        else
            ty = y - 1;
        if ((ty >= 0 && ty < rows)) {
            if (x - 1 >= 0)
                total += cellAt((x - 1), ty).progressValue();

            if (x + 1 < cols)
                total += cellAt((x + 1), ty).progressValue();
        }
        return total;
    }

    /**
     * Returns the neighbor in one of six directions, numbered around the hexagon from down (0)
     * through down-left, up-left, up (3), up-right to down-right (5), or null past the edge.
     * Consecutive numbers are adjacent sides, which the groove drawing relies on when it takes
     * (i+1)%6 and (i+2)%6.
     */
    Cell neighborInDirection(int x, int y, int direction) {
        int nx, ny;
        switch (direction) {
            case 0: // down
                ny = y + 1;
                if (ny < rows) return cellAt(x, ny);
                break;

            case 1: // down/left
                nx = x - 1;
                if (nx >= 0) {
                    // An even column sits half a row higher than its odd neighbors, so its
                    // lower-left neighbor shares its row; for an odd column it is one row down.
                    if ((x & 1) == 0) {
                        return cellAt(nx, y);
                    }
                    ny = y + 1;
                    if (ny < rows) return cellAt(nx, ny);
                }
                break;

            case 2: // up/left
                nx = x - 1;
                if (nx >= 0) {
                    if ((x & 1) != 0) {
                        return cellAt(nx, y);
                    }
                    ny = y - 1;
                    if (ny >= 0) return cellAt(nx, ny);
                }
                break;

            case 3: // up
                ny = y - 1;
                if (ny >= 0) {
                    return cellAt(x, ny);
                }
                break;

            case 4: // up/right
                nx = x + 1;
                if (nx < cols) {
                    if ((x & 1) != 0) {
                        return cellAt(nx, y);
                    }
                    ny = y - 1;
                    if (ny >= 0) return cellAt(nx, ny);
                }
                break;

            case 5: // down/right
                nx = x + 1;
                if (nx < cols) {
                    if ((x & 1) == 0) {
                        return cellAt(nx, y);
                    }
                    ny = y + 1;
                    if (ny < rows) return cellAt(nx, ny);
                }
                break;
        }
        return null;
    }

    /**
     * No range check; callers check bounds first. On a 20-column board (3, 2) is entry 2*20+3 =
     * 43.
     */
    Cell cellAt(int x, int y) {
        return cells.get(y * cols + x);
    }

    Cell cellAtPosition(Size pos) {
        return cells.get(pos.height * cols + pos.width);
    }

    boolean inBounds(int x, int y) {
        return x >= 0 && x < cols && y >= 0 && y < rows;
    }

    boolean isCoveredInDirection(int x, int y, int direction) {
        Cell cell = neighborInDirection(x, y, direction);
        return cell != null && cell.isCovered();
    }

    /**
     * Loads sounds when the sound_on preference is set, otherwise frees the pool and the music
     * player; then updates the toolbar icon.
     */
    void applySoundSetting() {
        soundOn = UApp.instance.getBooleanPref("sound_on", true);

        if (soundOn) {
            loadSounds();
        } else {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            if (musicPlayer != null) {
                musicPlayer.release();
                musicPlayer = null;
            }
        }
        updateSoundButton();
    }

    /**
     * Queues all six neighbors; openCell ignores out-of-range positions and openFlood ignores
     * opened cells and mines.
     */
    void openNeighbors(int x, int y) {
        int nx, ny;
        nx = x - 1;
        openCell (nx, y);
        nx = x + 1;
        openCell (nx, y);
        ny = y - 1;
        openCell (x, ny);
        ny = y + 1;
        openCell (x, ny);
        if ((x & 1) != 0)
            ny = y + 1;
        else
            ny = y - 1;
        // nx still holds x+1 here, so nx-2 is column x-1 in the diagonal row.
        openCell(nx - 2, ny);
        openCell (nx, ny);
    }

    /**
     * Flags a cell with the current stone color, scoring it as correct or wrong by whether it
     * holds a mine, adds one to progressCount and hands the turn to the other color.
     */
    void markCell(int x, int y) {
        if (!inBounds(x, y)) {
            return;
        }
        Cell cell = cellAt(x, y);

        // calculate stats
        if (cell.mine) {
            ++correctFlags;
        } else
            ++wrongFlags;

        ++progressCount;
        cell.setMark(blackTurn ? CellMark.BLACK : CellMark.WHITE);
        blackTurn = !blackTurn;
    }

    /**
     * Places a lotus on the cell, which stops it being a mine, then reveals the six neighbors:
     * safe ones open in a wave and closed mines get flagged. With no charges left nothing happens.
     * The lotus cell itself counts one step of progress.
     */
    void useLotus(int x, int y) {
        if (lotusCharges == 0)
            return;

        lotusCharges--;
        progressCount++;
        cellAt(x, y).setLotus();

        int uy = y - 1;
        revealNeighbor(x, uy);
        revealNeighbor(x - 1, y);
        revealNeighbor(x + 1, y);

        // Same parity rule as countMines written as an offset: -1 for even columns, +1 for odd.
        int ny = ((x & 1) != 1 ? -1 : +1) + y;
        revealNeighbor(x - 1, ny);
        revealNeighbor(x + 1, ny);
        revealNeighbor(x, y + 1);

        playSound(soundLotus);
        playClick(true);
    }


    public void onClickHelp(View v) {
        if (gameOver)
            return;

        String title = null;
        String message = getString(R.string.help_text);
        UApp.createMessageDialog(this, message, title, true, true, false);
        setMenuVisible(false);
    }

    /**
     * Showing the menu also starts its five-second auto-hide.
     */
    public void onClickMenu(View v) {
        setMenuVisible(!menuVisible);
    }

    /**
     * Each mode button stores its choice, so the next new game starts in the same mode.
     */
    public void onClickModeClear(View v) {
        pickMode = PickMode.CLEAR;
        UApp.instance.setIntPref("cur_pickmode", pickMode.ordinal());
        updateModeButtons();
    }

    public void onClickModeFlag(View v) {
        pickMode = PickMode.FLAG;
        UApp.instance.setIntPref("cur_pickmode", pickMode.ordinal());
        updateModeButtons();
    }

    public void onClickModeLotus(View v) {
        pickMode = PickMode.LOTUS;
        UApp.instance.setIntPref("cur_pickmode", pickMode.ordinal());
        updateModeButtons();
    }

    /**
     * The extra marks the preference screen as opened from a game; changed preferences are read
     * back by applyPreferences in onResume.
     */
    public void onClickSettings(View v) {
        if (gameOver)
            return;

        Intent intent = new Intent(this, PrefsGameActivity.class);
        intent.putExtra("com.mimeno.zensweeper.prefs.bygame", true);
        startActivity(intent);
        setMenuVisible(false);
    }

    public void onClickSoundOn(View v) {
        // Toggles the stored preference rather than the field, then applies it; the menu stays up
        // and its hide timer restarts.
        soundOn = !UApp.instance.getBooleanPref("sound_on", true);

        UApp.instance.setBooleanPref("sound_on", soundOn);
        applySoundSetting();

        setMenuVisible(true);
    }

    public void onClickZoomIn(View v) {
        // One step is a factor of 1.2; applyZoom clamps the result to 0.5..4 and keeps the view
        // center on the same board point.
        zoom *= 1.2f;
        board.applyZoom(true);
        UApp.instance.setFloatPref("cur_scale", zoom);
        setMenuVisible(true);
    }

    public void onClickZoomOut(View v) {
        zoom /= 1.2f;
        board.applyZoom(true);
        UApp.instance.setFloatPref("cur_scale", zoom);
        setMenuVisible(true);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the board view and its bitmaps must exist before a game is loaded or
        // started, since newGame calls board.requestRecenter, and recomputeLayout needs both the
        // bitmap sizes and the loaded cols and rows. If showErrorDialog returns true the activity
        // stops here with board still null, which the lifecycle methods check.
        super.onCreate(savedInstanceState);

        applyLocale();

        if (showErrorDialog())
            return;

        density = getResources().getDisplayMetrics().density;
        DebugLog.log("dens: " + density);

        setContentViewWithAd(R.layout.activity_game, true);

        board = new GameView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        board.setLayoutParams(params);
        ViewGroup container = findViewById(R.id.boardContainer);
        container.addView(board, 0); // position 0: to put under buttons
        board.loadBitmaps();

        scoreText = findViewById(R.id.scoreView);
        flagsText = findViewById(R.id.flagsView);
        lotusPenaltyText = findViewById(R.id.lotusPenaltyView);
        wrongFlagText = findViewById(R.id.wrongFlagView);
        lotusText = findViewById(R.id.lotusView);
        progressBar = findViewById(R.id.progressBarView);
        progressRest = findViewById(R.id.progressRestView);

        zoom = UApp.instance.getFloatPref("cur_scale", -1f);
        // No stored scale yet, so one is derived from screen density: density 3 gives 3/1.5/1.2 ≈
        // 1.67, and 0.75 gives about 0.42, raised to 0.5.
        if (zoom <= 0f) {
            zoom = density / 1.5f / 1.2f;
            zoom = Utils.clampFloat(zoom, 0.5f, 4f);
        }

        if (!loadGame()) {
            newGame();
        }
        board.recomputeLayout();

        updateModeButtons();
        updateHud();

        final View adContainer = this.findViewById(R.id.adContainer);
        // Reloads the banner when the ad container's width changes to a new nonzero value, such as
        // after rotation; the first callback only records the size.
        adContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int nw = adContainer.getWidth();
                        int nh = adContainer.getHeight();
                        if (lastWidth == 0) {
                            lastWidth = nw;
                            lastHeight = nh;
                        } else if (nw != 0 && nh != 0 && (nw != lastWidth)) {
                            DebugLog.log("reset ad");
                            loadBannerAd();
                            lastWidth = nw;
                            lastHeight = nh;
                        }
                    }
                });

        UApp.askForVote(this);
    }

    @Override
    public void onDestroy() {
        // Clearing board tells the delayed result runnable, the menu hide task, onKeyUp, onPause
        // and onResume that the view is gone.
        if (board != null)
            board.releaseBitmaps();
        board = null;

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (board == null)
            return true;

        // The hardware menu key toggles the panel unless the game is over; it is consumed either
        // way.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!gameOver)
                setMenuVisible(!menuVisible);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Music is released rather than paused, so the win tune is not resumed. A won game's save
        // is deleted, so the next start begins a new game; otherwise the state is written on every
        // pause.
        if (soundPool != null)
            soundPool.autoPause();

        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }

        if (won)
            deleteSave();
        else if (board != null)
            saveGame();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (board == null)
            return;

        // Picks up preferences changed in the settings screen.
        applyPreferences();

        if (soundPool != null)
            soundPool.autoResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        showConsentFormIfReady();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    void updateHud() {
        // Refreshes the counters and progress bar, and ends the game once progressCount reaches
        // safeTotal; showResults ignores repeat calls. The bar weight is the fraction done: 150 of
        // 300 gives 0.5 and 0.5.
        lotusText.setText(String.valueOf(lotusCharges));
        flagsText.setText(String.valueOf(correctFlags));
        scoreText.setText(String.valueOf(baseScore()));
        lotusPenaltyText.setText(String.valueOf(lotusPenalties));
        wrongFlagText.setText(String.valueOf(wrongFlags));

        float progressValue = (float) progressCount / safeTotal;

        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
            params.weight = progressValue;
            progressBar.setLayoutParams(params);
        }
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressRest.getLayoutParams();
            params.weight = 1f - progressValue;
            progressRest.setLayoutParams(params);
        }

        if (progressCount >= safeTotal) {
            showResults();
        }
    }

    private void updateSoundButton() {
        ToolbarItem soundButton = findViewById(R.id.soundButton);
        soundButton.setImageResource(soundOn ? R.drawable.sound_on : R.drawable.sound_off);
    }

    private void updateModeButtons() {
        ToolbarItem modeClear = findViewById(R.id.modeClear);
        setToolbarSelected(modeClear, pickMode == PickMode.CLEAR);
        ToolbarItem modeFlag = findViewById(R.id.modeFlag);
        setToolbarSelected(modeFlag, pickMode == PickMode.FLAG);
        ToolbarItem modeLotus = findViewById(R.id.modeLotus);
        setToolbarSelected(modeLotus, pickMode == PickMode.LOTUS);
    }

    private void setToolbarSelected(ToolbarItem item, boolean selected) {
        item.setSelected(selected);
    }

    /**
     * Marks the game over at once, so the menu, help and settings stop responding, then shows the
     * dialog 1.5 s later; won is set only then, so a pause in between still saves the finished
     * game.
     */
    private void showResults() {
        if (gameOver)
            return;

        gameOver = true;

        board.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (board == null)
                    return;

                won = true;

                String formatString = getString(R.string.result_format);
                Resources res = getResources();
                String[] messages = res.getStringArray(R.array.result_messages);

                int total_errors = lotusPenalties + wrongFlags;
                float percentError = (total_errors * 100f / mineCount);

                // 0 for a flawless game, 1 up to 5 % errors, 2 up to 10 %, 3 above; 2 errors with
                // 43 mines is about 4.65 %, giving 1.
                int messageIndex = total_errors == 0 ? 0 : (percentError <= 5 ? 1 : (percentError <= 10 ? 2 : 3));

                int totalScore = totalScore();
                String message = messages[messageIndex] + "\n\n";
                message += String.format(formatString, total_errors, (int) percentError, totalScore)
                        + "\n";

                // The stored best is replaced only by a strictly higher final score, and the
                // message then gains a new-record line.
                int highScore = UApp.instance.getIntPref("high_score", 0);
                if (totalScore > highScore) {
                    UApp.instance.setIntPref("high_score", totalScore);

                    message += "\n" + getString(R.string.new_high_score);
                }

                // Any touch inside the dialog dismisses it, and the dismiss listener finishes the
                // activity, so leaving the results closes the game screen.
                final AlertDialog dialog = new AlertDialog(GameActivity.this) {
                    @Override
                    public boolean dispatchTouchEvent(MotionEvent ev) {
                        // dismiss when touching
                        this.dismiss();
                        return false;
                    }
                };

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.dialog_result, null);

                TextView messageTextView = view.findViewById(R.id.message);
                messageTextView.setText(message);

                dialog.setView(view);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        GameActivity.this.finish();
                    }
                });

                dialog.show();

                playMusic(R.raw.win);
            }
        }, 1500);
    }

    /**
     * Each call cancels the pending auto-hide; a show call schedules it again for five seconds
     * even when the menu is already up, so the zoom and sound buttons keep it open. A finished
     * game can hide the menu but not show it.
     */
    private void setMenuVisible(boolean visible) {
        handler.removeCallbacks(hideMenuTask);

        if (visible) {
            if (gameOver) {
                return;
            }
            handler.postDelayed(hideMenuTask, 5000);
        }

        if (visible == menuVisible) {
            return;
        }

        final View panel = findViewById(R.id.menu_panel);

        TranslateAnimation animation;
        if (visible) {
            // Slides by the panel's own height, up from below when showing and back down when
            // hiding; hiding sets INVISIBLE only when the slide ends, so the panel stays drawn
            // while it moves.
            animation = new TranslateAnimation(0, 0, panel.getHeight(), 0);
        } else {
            animation = new TranslateAnimation(0, 0, 0, panel.getHeight());
        }

        animation.setDuration(200);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());

        panel.startAnimation(animation);

        if (visible) {
            panel.setVisibility(View.VISIBLE);
        } else {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    panel.setVisibility(View.INVISIBLE);
                }
            });
        }

        menuVisible = visible;
    }

    /**
     * Writes the magic number, three reserved zero ints, twelve sizes and counters, pick mode,
     * stone turn, scroll position, one packed int per cell and two trailing zero ints, all
     * big-endian through DataOutputStream. loadGame reads the same sequence, so both must change
     * together. A write error deletes the partial file.
     */
    private void saveGame() {
        OutputStream output = null;
        try {
            output = UApp.instance.openFileOutput(SAVE_FILENAME, Context.MODE_PRIVATE);
            if(output != null) {
                DataOutputStream out = new DataOutputStream(output);

                out.writeInt(SAVE_MAGIC);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(fieldSizeIndex);
                out.writeInt(difficulty);
                out.writeInt(cols);
                out.writeInt(rows);
                out.writeInt(mineCount);
                out.writeInt(lotusCharges);
                out.writeInt(safeTotal);
                out.writeInt(progressCount);
                out.writeInt(revealCount);
                out.writeInt(correctFlags);
                out.writeInt(wrongFlags);
                out.writeInt(lotusPenalties);

                out.writeInt(pickMode.ordinal());
                out.writeInt(blackTurn ? 1 : 0);

                out.writeInt(scrollX);
                out.writeInt(scrollY);

                // Packing: mark ordinal in bits 0-7, state ordinal in bits 8-15, then mine,
                // flagged and opened in bits 16, 17 and 18. An opened, flagged mine marked BLACK
                // in state DONE is 0x70001. A null mark or state is stored as 0 and reads back as
                // WHITE or DONE; animation progress is not kept.
                for (Cell cell : cells) {
                    int data = 0;
                    data |= cell.mark == null ? 0 : cell.mark.ordinal();
                    data |= (cell.state == null ? 0 : cell.state.ordinal()) << 8;
                    if(cell.mine) data |= 1 << 16;
                    if(cell.flagged) data |= 1 << 17;
                    if(cell.opened) data |= 1 << 18;

                    out.writeInt(data);
                }

                out.writeInt(0);
                out.writeInt(0);

                out.flush();
                output.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            deleteSave();
        } finally {
            // The stream is closed on the error path too; a second close does nothing.
            if (output != null)
                try { output.close(); } catch (IOException e) { }
        }
    }

    /**
     * Returns false when there is no file, the magic differs or reading fails, and onCreate then
     * starts a new game. Cells are appended, so this expects an empty list, as it is in onCreate;
     * newGame clears any partial list.
     */
    private boolean loadGame() {
        File saveFile = UApp.instance.getFileStreamPath(SAVE_FILENAME);
        if(!saveFile.exists())
            return false;

        InputStream stream = null;
        try {
            stream = UApp.instance.openFileInput(SAVE_FILENAME);
            DataInputStream in = new DataInputStream(stream);
            int magic = in.readInt();
            if(magic != SAVE_MAGIC)
                return false;

            // reserved
            in.readInt();
            in.readInt();
            in.readInt();

            fieldSizeIndex = in.readInt();
            difficulty = in.readInt();
            cols = in.readInt();
            rows = in.readInt();
            mineCount = in.readInt();
            lotusCharges = in.readInt();
            safeTotal = in.readInt();
            progressCount = in.readInt();
            revealCount = in.readInt();
            correctFlags = in.readInt();
            wrongFlags = in.readInt();
            lotusPenalties = in.readInt();

            pickMode = PickMode.values()[in.readInt()];
            blackTurn = in.readInt() != 0;

            scrollX = in.readInt();
            scrollY = in.readInt();

            // Loaded cells have progress 0, so a cell saved mid-animation finishes in the first
            // frame, and one saved as OPEN_REQ continues its flood right away in
            // advanceAnimations.
            int cellCount = cols * rows;
            cells.ensureCapacity(cellCount);

            for (int i = 0; i < cellCount; i++) {
                Cell cell = new Cell();

                int data = in.readInt();
                cell.mark = CellMark.values()[data & 0xFF];
                cell.state = CellState.values()[(data >> 8) & 0xFF];
                cell.mine  = (data & (1 << 16)) != 0;
                cell.flagged = (data & (1 << 17)) != 0;
                cell.opened = (data & (1 << 18)) != 0;

                cells.add(cell);
            }

            in.readInt();
            in.readInt();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closed on every path, the early return for a wrong magic number included.
            if (stream != null)
                try { stream.close(); } catch (IOException e) { }
        }
        return true;
    }

    /**
     * Rereads display and sound preferences; the sound setting is reapplied only when the pool's
     * presence disagrees with it.
     */
    private void applyPreferences() {
        applyLocale();

        showNumbers = UApp.instance.getBooleanPref("show_numbers", false);
        showGrid = UApp.instance.getBooleanPref("show_grid", false);
        musicStones = UApp.instance.getBooleanPref("music_stones", true);

        soundOn = UApp.instance.getBooleanPref("sound_on", true);
        if (soundOn != (soundPool != null))
            applySoundSetting();

        board.invalidate();
    }

    /**
     * Draws the board and handles scrolling, flinging, pinch zoom and taps. Board space has (0, 0)
     * at the top-left cell frame; viewLeft and viewTop are the board point at the view's top-left
     * corner, derived from scrollX and scrollY at its center. recomputeLayout derives every pixel
     * size from zoom.
     */
    public class GameView extends View {
        /**
         * One bitmap per tileFiles entry, in the same order; drawing refers to them by index.
         */
        Bitmap[] bitmaps = new Bitmap[tileFiles.length];
        int tileWidth, tileHeight;
        Paint paint = new Paint();
        Matrix matrix = new Matrix();

        Rect clipRect = new Rect();
        RectF viewRect = new RectF();

        /**
         * Tile geometry in pixels set by recomputeLayout; at zoom 1 rowPitch is 66, hexWidth 72,
         * the frame 80 by 80, colPitch 54 and rowOffset 33.
         */
        float baseSize;
        float rowPitch;
        float hexWidth;
        float frameWidth;
        float frameHeight;
        float colPitch;
        float rowOffset;
        float labelSize;
        int boardWidth;
        int boardHeight;

        float bitmapScaleX;
        float bitmapScaleY;

        /**
         * Margin in pixels the view may scroll past each board edge, room for the border stones.
         */
        int originX;
        int originY;

        float patternScale;

        float maxFling;

        boolean needsRecenter = false;

        BitmapShader sandShader;
        BitmapShader cloudShader;
        PorterDuffXfermode multiplyMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

        int viewWidth;
        int viewHeight;
        int viewLeft;
        int viewTop;
        private Scroller scroller;

        private VelocityTracker velocityTracker;

        private boolean tracking;
        private boolean dragging;

        /**
         * Cell under the finger at ACTION_DOWN, or null when it went down off the board.
         */
        private Size pressPos; // cell under pointer

        float pressX;
        float pressY;
        int scrollStartX; // scrollX before press
        int scrollStartY;

        /**
         * Set once a second pointer goes down in a gesture; it turns off tap handling and
         * one-finger drag until the gesture ends.
         */
        boolean multiTouch;
        boolean zooming;

        int minScrollX;
        int minScrollY;
        int maxScrollX;
        int maxScrollY;

        float iconScale;

        /**
         * Spacing of the square grid that border stones sit on, 0.9 of the stone bitmap's scaled
         * size, so neighboring stones overlap.
         */
        float cellWidth;
        float cellHeight;

        float pivotX;
        float pivotY;

        int tilesAcross;
        int tilesDown;

        float gridOffsetX;
        float gridOffsetY;

        private ScaleGestureDetector scaleDetector;
        float focusX;
        float focusY;
        long lastFrameTime;

        public GameView(Context context) {
            super(context);
            initView(context);
        }

        /**
         * Draws the closed tile leaving: at progress 1 it is normal size, turned 180 degrees and
         * opaque; at 0 it is 2.5 times larger, unturned and transparent. Progress 0.5 gives scale
         * 1.75, 90 degrees and alpha 127.
         */
        private void drawFlagFlip(Canvas canvas, int x, int y, float progressValue) {
            float scale = (1f - progressValue) * 1.5f + 1f;
            float rotation = progressValue * 180;
            int alpha = (int) (progressValue * 255);
            drawTileAnim(canvas, 2, x, y, scale, rotation, alpha); // 2=closed tile
        }

        /**
         * Draws one border stone (tile 24) at (tx, ty) with an angle fixed by its index n:
         * (n%4)*90 plus or minus (n%3+1)*2.2 degrees, the sign set by n's parity. n=5 gives 90+6.6
         * = 96.6 degrees, n=4 gives -4.4.
         */
        private void drawSpin(Canvas canvas, float tx, float ty, int blockNum) {
            matrix.setScale(iconScale, iconScale);
            float angle = (blockNum % 4) * 90 + (((blockNum % 3) + 1) * 2.2f) * (2 * (blockNum % 2) - 1);
            matrix.postRotate(angle, pivotX, pivotY);
            matrix.postTranslate(tx, ty);
            canvas.drawBitmap(bitmaps[24], matrix, paint);
        }

        /**
         * Places the tile at the cell's frame corner: column times colPitch, row times rowPitch,
         * plus half a row for odd columns.
         */
        private void drawTile(Canvas canvas, int tile, int x, int y) {
            matrix.setScale(bitmapScaleX, bitmapScaleY);
            float nx = x * colPitch;
            float ny = y * rowPitch;
            if ((x & 1) != 0) {
                ny += rowOffset;
            }
            matrix.postTranslate(nx, ny);
            canvas.drawBitmap(bitmaps[tile], matrix, paint);
        }

        /**
         * dy shifts the tile vertically; used to drop a mark in while its flag animation runs.
         */
        private void drawTileOffset(Canvas canvas, int tile, int x, int y, int dy) {
            matrix.setScale(bitmapScaleX, bitmapScaleY);
            float nx = x * colPitch;
            float ny = y * rowPitch + dy;
            if ((x & 1) != 0) {
                ny += rowOffset;
            }
            matrix.postTranslate(nx, ny);
            canvas.drawBitmap(bitmaps[tile], matrix, paint);
        }

        /**
         * The paint is shared by all drawing, so alpha goes back to 255 afterwards.
         */
        private void drawTileAlpha(Canvas canvas, int tile, int x, int y, int alpha) {
            paint.setAlpha(alpha);
            drawTile(canvas, tile, x, y);
            paint.setAlpha(255);
        }

        /**
         * Scales and rotates about the frame center and moves the corner so that center stays on
         * the cell's center; at scale 2.5 the corner moves back by 0.75 of a frame width.
         */
        private void drawTileAnim(Canvas canvas, int tile, int x, int y, float scale,
                                  float rotate, int alpha) {
            paint.setAlpha(alpha);
            matrix.setScale(bitmapScaleX * scale, bitmapScaleY * scale);

            matrix.postRotate(rotate, frameWidth * scale * 0.5f, frameHeight * scale * 0.5f);
            float nx = x * colPitch + frameWidth * (1f - scale) * 0.5f;
            float ny = y * rowPitch + frameHeight * (1f - scale) * 0.5f;
            if ((x & 1) != 0) {
                ny += rowOffset;
            }
            matrix.postTranslate(nx, ny);
            canvas.drawBitmap(bitmaps[tile], matrix, paint);
            paint.setAlpha(255);
        }

        private void initView(Context context) {
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setSubpixelText(true);

            // Upper bound for the fling velocity computed on release.
            maxFling = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();

            scroller = new Scroller(context);
            setClickable(true);
            lastFrameTime = System.currentTimeMillis();
        }

        /**
         * Advances every non-DONE cell by the real time since the last frame, at most 100 ms, and
         * reports whether any cell still animates so onDraw keeps redrawing. It scans the whole
         * board, not only the visible part.
         */
        private boolean advanceAnimations() {
            // make it independent from framerate
            long now = System.currentTimeMillis();
            long delta = now - lastFrameTime;
            lastFrameTime = now;
            if (delta > 100) {
                // cap the step after long pauses
                delta = 100;
            }
            float secDiff = delta * 0.001f;

            boolean playSound = false;
            boolean animating = false;
            boolean opened = false;
            for (int y = 0; y < rows; ++y) {
                for (int x = 0; x < cols; ++x) {
                    Cell cell = cellAt(x, y);

                    if (cell.state != CellState.DONE) {
                        animating = true;
                        cell.progress -= secDiff;

                        // An OPEN_REQ cell passes the flood on once 15 % of its 0.8 s has gone
                        // (progress at most 0.68, about 0.12 s), so a wave grows one ring about
                        // every 0.12 s. Neighbors queued here that come later in the scan already
                        // advance in this same frame.
                        if (cell.state == CellState.OPEN_REQ) {
                            float coverFactor = cell.progress / 0.8f;
                            if (coverFactor <= 0.85f) {
                                cell.state = CellState.OPENING;
                                openFlood(x, y, 2);
                                playSound = true;
                                opened = true;
                            }
                        }
                        if (cell.progress <= 0f) {
                            cell.progress = 0f;
                            cell.state = CellState.DONE;
                        }
                    }
                }
            }

            // Queued opens have already raised the counters, so the HUD, and possibly the end of
            // the game, is updated here; playClick throttles the sound.
            if (opened) {
                updateHud();
            }
            if (playSound) {
                playClick(false);
            }
            return animating;
        }

        /**
         * Recomputes the scroll limits, which let the view move originX or originY past each board
         * edge, applies a pending recenter and clamps. Before layout it returns early and keeps
         * the old limits.
         */
        private void updateBounds() {
            viewWidth = getWidth();
            viewHeight = getHeight();

            if (viewWidth <= 0 || viewHeight <= 0) {
                return; // not laid out yet
            }

            clipRect.left = 0;
            clipRect.top = 0;
            clipRect.right = viewWidth;
            clipRect.bottom = viewHeight;

            minScrollX = -originX + viewWidth / 2;
            minScrollY = -originY + viewHeight / 2;
            maxScrollX = boardWidth + originX - viewWidth / 2;
            maxScrollY = boardHeight + originY - viewHeight / 2;

            if (needsRecenter) {
                // Recentering puts the board horizontally centered and the view near the bottom
                // edge, a third of a border cell above the lowest scroll.
                scrollX = (maxScrollX + minScrollX) / 2;
                scrollY = maxScrollY - (int) (cellHeight / 3.0f);
                needsRecenter = false;
            }

            clampScroll();
        }

        private void clampScroll() {
            // When the board plus margins is smaller than the view on an axis, min exceeds max and
            // the board is centered on that axis instead of clamped.
            if (maxScrollX - minScrollX <= 0) {
                scrollX = (maxScrollX + minScrollX) / 2;
            } else {
                scrollX = Utils.clampInt(scrollX, minScrollX, maxScrollX);
            }

            if (maxScrollY - minScrollY <= 0) {
                scrollY = (maxScrollY + minScrollY) / 2;
            } else {
                scrollY = Utils.clampInt(scrollY, minScrollY, maxScrollY);
            }

            viewLeft = scrollX - viewWidth / 2;
            viewTop = scrollY - viewHeight / 2;
        }

        /**
         * Loads every file in tileFiles in order; tile 2 fixes the source tile size and tiles 0
         * and 1 become repeating background shaders. Must run before recomputeLayout.
         */
        public void loadBitmaps() {
            for (int i = 0; i < bitmaps.length; i++) {
                String path = tileDir + tileFiles[i];
                bitmaps[i] = UApp.loadBitmapOrDefault(path, 1);
            }

            tileWidth = bitmaps[2].getWidth(); // closed tile
            tileHeight = bitmaps[2].getHeight();

            sandShader = new BitmapShader(bitmaps[0], Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            cloudShader = new BitmapShader(bitmaps[1], Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

        public void recomputeLayout() {
            // Derives all pixel geometry from zoom using the art's proportions: the hex cell is 66
            // tall and 72 wide inside an 80 by 80 frame, and columns overlap by a quarter of the
            // hex width. At zoom 1 on a 20 by 17 board this gives boardWidth 54*20+26 = 1106 and
            // boardHeight 66*17+33 = 1155.
            baseSize = 66f * zoom; // normal size
            rowPitch = baseSize;

            hexWidth = baseSize * 72f / 66f;
            frameWidth = hexWidth * 80f / 72f;

            frameHeight = baseSize * 80f / 66f;
            colPitch = hexWidth * 3 / 4;

            rowOffset = baseSize / 2.0f;

            labelSize = baseSize * 40f / 66f;
            paint.setTextSize(labelSize);

            bitmapScaleX = (frameWidth) / tileWidth;
            bitmapScaleY = frameHeight / tileHeight;

            // field area
            boardWidth = (int) (colPitch * cols + (frameWidth - colPitch));
            boardHeight = (int) (rowPitch * rows + rowOffset);

            patternScale = rowPitch / 66f;

            iconScale = rowPitch / 66f;

            cellWidth = bitmaps[24].getWidth() * 0.9f * iconScale;
            cellHeight = bitmaps[24].getHeight() * 0.9f * iconScale;

            // Border stones lie on their own grid that covers the board plus one extra stone per
            // side; gridOffset centers that grid's surplus over the board.
            tilesAcross = (int) (boardWidth / cellWidth) + 2;
            tilesDown = (int) (boardHeight / cellHeight) + 2;

            float spareX = cellWidth * tilesAcross - boardWidth + (bitmaps[24].getWidth() * iconScale - cellWidth);
            gridOffsetX = spareX / 2.0f;

            float spareY = cellHeight * tilesDown - boardHeight + (bitmaps[24].getHeight() * iconScale - cellHeight);
            gridOffsetY = spareY / 2.0f;

            pivotX = bitmaps[24].getWidth() * iconScale / 2.0f;
            pivotY = bitmaps[24].getHeight() * iconScale / 2.0f;

            originX = (int) (gridOffsetX + cellWidth * 0.76f);
            originY = (int) (gridOffsetY + cellHeight * 0.76f);
        }

        public void requestRecenter() {
            needsRecenter = true;
        }

        /**
         * (relX0, relY0) is the pinch focus at the previous scale event and (relX1, relY1) the
         * current one, in view pixels. The scroll is scaled by the change in baseSize about the
         * current focus, then shifted by how far the focus moved, so a pinch also pans.
         */
        public void zoomAround(float relX0, float relY0, float relX1, float relY1) {
            zoom = Utils.clampFloat(zoom, 0.5f, 4.0f);
            float oldScale = baseSize;
            recomputeLayout();

            float s0X = relX0 - viewWidth / 2;
            float s0Y = relY0 - viewHeight / 2;

            float s1X = relX1 - viewWidth / 2;
            float s1Y = relY1 - viewHeight / 2;

            scrollX = (int) ((scrollX + s1X) * baseSize / oldScale - s1X + s0X - s1X);
            scrollY = (int) ((scrollY + s1Y) * baseSize / oldScale - s1Y + s0Y - s1Y);
            updateBounds();

            invalidate();
        }

        /**
         * With keepCenter the scroll is scaled by the change in tile size, keeping about the same
         * board point at the view center; going from zoom 1 to 1.2 turns scrollX 500 into 600.
         */
        public void applyZoom(boolean keepCenter) {
            zoom = Utils.clampFloat(zoom, 0.5f, 4.0f);
            float oldScale = baseSize;
            recomputeLayout();

            if (keepCenter) {
                scrollX = (int) (scrollX * baseSize / oldScale);
                scrollY = (int) (scrollY * baseSize / oldScale);
            }
            updateBounds();

            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Each frame refreshes bounds, advances animations, paints the background, then in
            // board space the border stones, grooves, cells with marks and numbers, and the
            // opening overlays, and finally steps any fling; it keeps invalidating while anything
            // moves.
            updateBounds();
            if (viewWidth <= 0 || viewHeight <= 0) {
                return; // not laid out yet
            }

            boolean animated = advanceAnimations();

            {
                // Both patterns are shifted by the view position so they scroll with the board;
                // the clouds are drawn at twice the scale and multiplied over the sand.
                matrix.setScale(patternScale, patternScale);
                matrix.postTranslate(-viewLeft, -viewTop);
                sandShader.setLocalMatrix(matrix);
                paint.setShader(sandShader);
                canvas.drawRect(clipRect, paint);

                matrix.setScale(patternScale * 2, patternScale * 2);
                matrix.postTranslate(-viewLeft, -viewTop);
                cloudShader.setLocalMatrix(matrix);
                paint.setShader(cloudShader);
                paint.setXfermode(multiplyMode);

                canvas.drawRect(clipRect, paint);
                paint.setXfermode(null);
                paint.setShader(null);
            }

            // tiles
            canvas.save();
            canvas.translate(-viewLeft, -viewTop);

            // border, up/down
            float deltaX = 0.035f * cellWidth;

            // Only stones in the visible part of the stone grid are drawn; the left and right
            // columns run from index -1 to tilesDown so the corners are filled.
            int left = (int) ((viewLeft) / cellWidth) - 1;
            left = Math.max(0, left);
            int right = (int) ((viewLeft + viewWidth) / cellWidth) + 2;
            right = Math.min(tilesAcross, right);

            int top = (int) (viewTop / cellHeight) - 1;
            top = Math.max(-1, top);
            int bottom = (int) ((viewTop + viewHeight) / cellHeight) + 2;
            bottom = Math.min(tilesDown + 1, bottom);

            // Each border row or column is drawn only while the view reaches that edge;
            // odd-indexed stones are offset by deltaX.
            if (viewTop <= 0) {
                for (int i = left; i < right; ++i) {
                    float offsetY = ((i % 2) * deltaX - gridOffsetY);
                    float offsetX = i * cellWidth;
                    drawSpin(canvas, offsetX - gridOffsetX, -cellHeight + offsetY, i);
                }
            }
            if (viewTop + viewHeight >= boardHeight) {
                for (int i = left; i < right; ++i) {
                    float offsetY = ((i % 2) * deltaX - gridOffsetY);
                    float offsetX = i * cellWidth;
                    drawSpin(canvas, offsetX - gridOffsetX, tilesDown * cellHeight + offsetY, i);
                }
            }
            // border, left/right
            if (viewLeft <= 0) {
                for (int i = top; i < bottom; ++i) {
                    float offsetX = -cellWidth + ((i % 2) * deltaX - gridOffsetX);
                    float offsetY = i * cellHeight - gridOffsetY;
                    drawSpin(canvas, offsetX, offsetY, i);
                }
            }
            if (viewLeft + viewWidth >= boardWidth) {
                for (int i = top; i < bottom; ++i) {
                    float offsetX = tilesAcross * cellWidth + ((i % 2) * deltaX - gridOffsetX);
                    float offsetY = i * cellHeight - gridOffsetY;
                    drawSpin(canvas, offsetX, offsetY, i);
                }
            }


            // draw grid
            if (showNumbers)
                paint.setColor(0xFF181818);

            // Visible cell range with one column or row of slack, clamped to the board.
            left = Math.max(0, (int) ((viewLeft / colPitch)) - 1);
            right = Math.min(cols, (int) ((viewLeft + viewWidth) / colPitch) + 1);
            top = Math.max(0, (int) (viewTop / rowPitch) - 1);
            bottom = Math.min(rows, (int) ((viewTop + viewHeight) / rowPitch) + 1);

            // grooves around covered neighbors of opened safe cells
            for (int y = top; y < bottom; ++y) {
                // For each opened safe cell, a groove (tiles 12-17) is drawn toward every covered
                // neighbor.
                for (int x = left; x < right; ++x) {
                    Cell cell = cellAt(x, y);
                    if (!cell.isOpenedSafe())
                        continue;

                    int neighbors = 0;
                    for (int i = 0; i < 6; i++) {
                        if (isCoveredInDirection(x, y, i))
                            neighbors++;
                    }
                    for (int i = 0; i < 6; i++) {
                        Cell neighbor = neighborInDirection(x, y, i);
                        if (neighbor != null && neighbor.isCovered()) {
                            int tile = 12 + i;
                            // When exactly three neighbors are covered and they are consecutive,
                            // the first of the run draws a V-shape tile (18-23) instead; the other
                            // two keep plain grooves.
                            if (neighbors == 3) {
                                if (
                                        isCoveredInDirection(x, y, (i + 1) % 6) && isCoveredInDirection(x, y, (i + 2) % 6)
                                        ) {
                                    tile = 18 + (i + 4) % 6; // V-shape
                                }
                            }
                            // Grooves toward a flagged neighbor turn from alpha 128 to 255 one
                            // direction at a time as its flag animation runs: direction 0 is solid
                            // once the ratio falls to 5/6, direction 5 only at the end.
                            int alpha = 128;
                            if (neighbor.flagged) {
                                alpha = 255;
                                if (neighbor.state == CellState.SETFLAG) {
                                    alpha -= (int) (127 * Math.min(Math.max(
                                            neighbor.progress / 0.8f * 6 - (5 - i), 0.0f
                                    ), 1.0f));
                                }
                            }
                            drawTileAlpha(canvas, tile, x, y, alpha);
                        }
                    }
                }
            }


            for (int y = top; y < bottom; ++y) {
                int anim_yoff = 0;
                for (int x = left; x < right; ++x) {
                    Cell cell = cellAt(x, y);
                    boolean drawNumber = false;
                    // A mark drops in while its flag animates: the lift is clamp(3p-2, 0, 1) times
                    // 0.3 of the frame height, full at p=1, 0.4 of it at p=0.8 and none from p=2/3
                    // down.
                    if (cell.flagged) {
                        if (cell.state == CellState.SETFLAG) {
                            float progress = cell.progress / 0.8f;
                            drawFlagFlip(canvas, x, y, progress);

                            float offset = (Utils.clampFloat(progress * 3 - 2.0f, 0.0f, 1.0f));
                            anim_yoff = (int) (-(frameHeight * 0.3f) * offset);
                        } else
                            anim_yoff = 0;

                        // Lotus, wrong-flag stone with a number, or a BLACK or WHITE stone on a
                        // correctly flagged mine.
                        if (cell.mark == CellMark.LOTUS) {
                            drawTileOffset(canvas, 26, x, y, anim_yoff); // lotus
                        } else if (!cell.mine) {
                            drawTileOffset(canvas, 5, x, y, anim_yoff); // wrong flag
                            drawNumber = true;
                        } else {
                            drawTileOffset(canvas, cell.mark == CellMark.BLACK ? 25 : 4, x, y, anim_yoff);
                        }
                    } else if (!cell.opened) {
                        drawTile(canvas, 2, x, y);  // draw closed
                    } else if (!cell.mine) {
                        drawNumber = true;
                    } else {
                        drawTile(canvas, 3, x, y); // dead
                    }

                    // Numbers appear on opened safe cells and wrong flags. With openness 1 or more
                    // the number has alpha 180; below that it fades: 0.75 gives 90, and 0.5 or
                    // less gives 0.
                    if (drawNumber) {
                        int mineCount = countMines(x, y);
                        float openness = neighborOpenness(x, y);
                        if (mineCount > 0 && openness > 0f) {
                            int alpha = 180;
                            if (openness < 1.0f) {
                                alpha = (int) (180 * Math.max(openness * 2.0f - 1.0f, 0f));
                            }
                            if (showGrid) {
                                drawTileAlpha(canvas, 27, x, y, alpha); // grid
                            }
                            if (showNumbers) {
                                paint.setAlpha(alpha);
                                // Text is centered horizontally near the hex center, with its
                                // baseline half a label below the cell's middle.
                                float cx = (x) * colPitch + hexWidth * 0.55f;
                                float cy = y * rowPitch;
                                if (((x & 1)) != 0) {
                                    cy += rowOffset;
                                }
                                cy += rowOffset + labelSize * 0.5f;
                                canvas.drawText(String.valueOf(mineCount), cx, cy, paint);
                                paint.setAlpha(255);

                            } else {
                                // Tile 5+count gives tiles 6-11 for counts 1-6.
                                drawTileAlpha(canvas, 5 + mineCount, x, y, alpha); // 6-11
                            }
                        }
                    }

                    // The leaving closed tile is drawn over the cell's new contents until its
                    // animation ends.
                    if (cell.state == CellState.OPENING || cell.state == CellState.OPEN_REQ) {
                        float progressValue = cell.progress / 0.8f;
                        drawFlagFlip(canvas, x, y, progressValue);
                    }
                }
            }


            canvas.restore();

            // A running fling moves the scroll each frame and keeps the redraw going.
            if (scroller.computeScrollOffset()) {
                scrollX = scroller.getCurrX();
                scrollY = scroller.getCurrY();

                clampScroll();
                animated = true;
            }

            if (animated)
                invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            float x = event.getX(), y = event.getY();

            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                multiTouch = true;
            }

            // One-finger moves skip the scale detector and every other event feeds it; it is
            // created on first use, and its exceptions are caught and ignored.
            if (event.getPointerCount() < 2 && action == MotionEvent.ACTION_MOVE) {
            } else {
                if (scaleDetector == null) {
                    scaleDetector = new ScaleGestureDetector(GameActivity.this, new ScaleListener());
                }
                try {
                    scaleDetector.onTouchEvent(event);
                } catch (Exception e) {
                    // ignore detector failures
                }

                // Two-finger pan, measured from the first pointer's movement since the first
                // press, applies only while no pinch is in progress.
                if (tracking && multiTouch && !zooming) {
                    if (event.getPointerCount() >= 2 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        scrollX = (int) (scrollStartX + pressX - x);
                        scrollY = (int) (scrollStartY + pressY - y);
                        clampScroll();
                    }
                }
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A touch that stops a running fling is treated as a drag from the start, so
                    // it never counts as a tap.
                    dragging = !scroller.isFinished();
                    scroller.forceFinished(true);
                    tracking = true;
                    zooming = false;
                    multiTouch = false;

                    pressPos = tileAt(x, y);
                    pressX = x;
                    pressY = y;
                    scrollStartX = scrollX;
                    scrollStartY = scrollY;

                    velocityTracker = VelocityTracker.obtain();

                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(tracking && !multiTouch) {
                        velocityTracker.addMovement(event);
                        if (!dragging) {
                            // 8 dp of slop: at density 2 the finger must move more than 16 px on
                            // either axis before scrolling starts.
                            int touchSpan = (int) (8 * density);
                            if ((x < pressX - touchSpan || x > pressX + touchSpan) ||
                                    (y < pressY - touchSpan || y > pressY + touchSpan)) {
                                dragging = true; // no click, just drag
                            }
                        }
                        if (dragging) {
                            scrollX = (int) (scrollStartX + pressX - x);
                            scrollY = (int) (scrollStartY + pressY - y);
                            clampScroll();
                            invalidate();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Only a single-pointer release acts; CANCEL and multi-touch releases just
                    // reset the gesture state below.
                    if(action == MotionEvent.ACTION_UP && tracking && !multiTouch) {
                        velocityTracker.addMovement(event);
                        final int perSecond = 1000;
                        if (dragging) {
                            velocityTracker.computeCurrentVelocity(perSecond, maxFling);
                            // Velocity is negated because the scroll moves opposite to the finger
                            // and is scaled to 0.75; the fling stops at the scroll limits.
                            float vX = -velocityTracker.getXVelocity();
                            float vY = -velocityTracker.getYVelocity();
                            scroller.fling(scrollX, scrollY,
                                    (int) (vX * 0.75f),
                                    (int) (vY * 0.75f),
                                    minScrollX, maxScrollX, minScrollY, maxScrollY);
                            invalidate();
                        } else if (tracking) {
                            Size pos = tileAt(x, y);
                            // A tap counts only when press and release land on the same cell;
                            // tileAt gives null off the board.
                            if (pressPos != null && pressPos.sameAs(pos)) {
                                {
                                    Cell cell = cellAtPosition(pressPos);
                                    if (!cell.opened) {
                                        if (pickMode == PickMode.CLEAR) {
                                            // Tapping a mine in clear mode opens it as a hit: one
                                            // lotus penalty and one step of progress.
                                            if (cell.mine) {
                                                cell.open();
                                                ++lotusPenalties;
                                                ++progressCount;
                                                playSound(soundMiss);

                                            } else {
                                                openCell(pressPos.width, pressPos.height);
                                                playClick(true);
                                            }
                                        } else if (pickMode == PickMode.FLAG) {
                                            markCell(pressPos.width, pressPos.height);

                                            // Flagging a mine plays the stone sounds in turn when
                                            // musicStones is on, otherwise always the first; a
                                            // wrong flag plays its own sound.
                                            if (cell.mine) {
                                                int soundIndex = 0;
                                                if (musicStones) {
                                                    soundIndex = flagSoundIndex;
                                                    flagSoundIndex = (flagSoundIndex + 1) % flagSounds.length;
                                                }
                                                playSound(flagSounds[soundIndex]);
                                            } else {
                                                playSound(soundFlag);
                                            }
                                        } else if (pickMode == PickMode.LOTUS) {
                                            useLotus(pressPos.width, pressPos.height);
                                        }

                                        invalidate();

                                        updateHud();

                                    } else {
                                        // Taps on opened cells: a lotus can repair a hit mine or a
                                        // wrong flag, otherwise an opened safe cell may open its
                                        // neighbors.
                                        boolean processed = false;
                                        if (pickMode == PickMode.LOTUS && lotusCharges > 0) {
                                            if (cell.mine && !cell.flagged) {
                                                // lotus turns a hit mine into a flagged stone
                                                if (lotusPenalties > 0) {
                                                    --lotusPenalties;
                                                    --progressCount;
                                                    markCell(pressPos.width, pressPos.height);
                                                    --lotusCharges;
                                                    playSound(soundLotus);
                                                    invalidate();
                                                    processed = true;
                                                    updateHud();
                                                }
                                            } else if (cell.flagged && !cell.mine && cell.mark != CellMark.LOTUS) {
                                                // lotus removes a wrong flag (a lotus is none)
                                                if (wrongFlags > 0) {
                                                    // The flag is undone and the cell reopened as a
                                                    // plain safe cell; progressCount is unchanged, since
                                                    // the cell now counts as revealed instead of
                                                    // flagged.
                                                    --wrongFlags;
                                                    cell.flagged = false;
                                                    cell.opened = false;
                                                    cell.open();
                                                    --lotusCharges;
                                                    playSound(soundLotus);
                                                    invalidate();
                                                    processed = true;
                                                    updateHud();
                                                }
                                            }
                                        }
                                        // Opens all closed neighbors when the cell has mines
                                        // around it, some neighbors are still closed and every
                                        // nearby mine is already flagged or hit; a 2 with both
                                        // mines flagged and one closed neighbor opens that
                                        // neighbor.
                                        if (!processed && !cell.mine) {
                                            int near = countMines(pressPos.width, pressPos.height);
                                            int unopened = countUnopened(pressPos.width, pressPos.height);
                                            int unopenedMines = countUnopenedMines(pressPos.width, pressPos.height);
                                            if (near > 0 && unopened > 0 && unopenedMines == 0) {
                                                openNeighbors(pressPos.width, pressPos.height);
                                                playClick(true);
                                                invalidate();
                                                updateHud();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    tracking = false;
                    dragging = false;
                    if(zooming) {
                        // A pinch saves the new scale only when the gesture ends.
                        UApp.instance.setFloatPref("cur_scale", zoom);
                    }
                    zooming = false;
                    multiTouch = false;

                    // Obtained on each ACTION_DOWN and recycled here at the end of every gesture.
                    velocityTracker.recycle();
                    velocityTracker = null;

                    break;
            }
            return true;
        }

        /**
         * Handle scaling
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Ignored until a second pointer is down; otherwise zoom is multiplied by the step
                // factor and zoomAround moves between the previous and current focus, which is
                // then kept for the next step.
                if(!multiTouch)
                    return true;

                zoom *= detector.getScaleFactor();

                float relX1 = detector.getFocusX();
                float relY1 = detector.getFocusY();

                zoomAround(focusX, focusY, relX1, relY1);

                focusX = relX1;
                focusY = relY1;

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Records the starting focus for the first onScale step and stops two-finger
                // panning.
                zooming = true;
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                return super.onScaleBegin(detector);
            }
        }

        Size tileAt(float x, float y) {
            // board coordinates, aligned to the hex cell inside the tile bitmap
            float px = x + (viewLeft - (frameWidth - hexWidth) / 2.0f);
            float py = y + (viewTop - (frameHeight - rowPitch) / 2.0f);
            int column = (int) (px / colPitch);
            int row = (int) (py / rowPitch);
            boolean movedLeft = false;
            int oddColumn;
            if ((column & 1) != 0) {
                oddColumn = 1;
            } else {
                oddColumn = 0;
            }
            float colOffset = px - column * colPitch;
            // the slanted left edge may belong to the previous column
            if (colOffset < hexWidth - colPitch) {
                // Within its half row, descending tells which way the edge slopes; it flips for
                // the lower half and differs between even and odd columns.
                float cellOffsetY = py - row * rowPitch;
                int descending = oddColumn ^ 1;
                if (cellOffsetY >= rowOffset) {
                    cellOffsetY -= rowOffset;
                    descending ^= 1;
                }
                if (colOffset * 1.73f < (descending != 0 ? rowOffset - cellOffsetY : cellOffsetY)) {
                    column--;
                    if (oddColumn == 0 && descending != 0) {
                        row--;
                    }
                    movedLeft = true;
                }
            }
            // An odd column sits rowOffset lower, so its row is taken again from the shifted y; a
            // point moved left already has its row set for its new column.
            if (!movedLeft && oddColumn != 0) {
                row = (int) ((py - rowOffset) / rowPitch);
            }
            if (column >= 0 && column < cols && row >= 0 && row < rows) {
                return new Size(column, row);
            }
            return null;
        }

        public void releaseBitmaps() {
            // Recycles every bitmap and drops the shaders; the view must not draw afterwards, and
            // onDestroy clears board right after calling this.
            sandShader = null;
            cloudShader = null;
            for (int i = 0; i < bitmaps.length; i++) {
                bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        }
    }
}
