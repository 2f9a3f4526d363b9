/*
 * Checks BitmapTracker's count and allocatedBytes. Tracking adds width × 4 × height per ARGB_8888
 * bitmap, and untracking takes a bitmap off only once. A tracker built with false records nothing.
 */
package app.imaging;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapTrackerTest {
    @Test
    public void tracksCountAndBytesOnlyWithTrackAllocation() {
        Bitmap small = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        Bitmap large = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        BitmapTracker tracker = new BitmapTracker(true);
        tracker.trackBitmap(small);
        tracker.trackBitmap(large);
        assertEquals(2, tracker.getCount());
        // 10 × 4 × 20 = 800 plus 30 × 4 × 40 = 4,800, so 5,600 bytes.
        assertEquals(10 * 4 * 20 + 30 * 4 * 40, tracker.allocatedBytes);

        tracker.untrackBitmap(small);
        // A second untrack of the same bitmap, or an untrack of one never tracked, changes neither
        // count nor bytes.
        tracker.untrackBitmap(small);
        tracker.untrackBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        assertEquals(1, tracker.getCount());
        assertEquals(30 * 4 * 40, tracker.allocatedBytes);

        BitmapTracker untracked = new BitmapTracker(false);
        untracked.trackBitmap(small);
        assertEquals(0, untracked.getCount());
        assertEquals(0, untracked.allocatedBytes);
    }
}
