/*
 * Keeps a set of bitmaps and a running byte total, but only when allocation tracking was requested
 * at construction. trackBitmap records a bitmap's row bytes times height, and untrackBitmap
 * subtracts the size it recomputes at that moment. If a bitmap's row bytes or height change
 * between the two calls, the total will not return to its old value.
 */
package app.imaging;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

public class BitmapTracker {

    private SizeLimiter limiter = null;
    /**
     * Holds only bitmaps added while tracking was on, so a repeated or unknown untrack changes
     * nothing.
     */
    private Set bitmaps = null;
    int allocatedBytes = 0;

    abstract class SizeLimiter {
        public abstract boolean reserve(long bytesNeeded);
        public abstract boolean release(long bytesFreed);
    }

    public BitmapTracker(boolean trackAllocation) {
        bitmaps = new HashSet();
        // No size limit is given, so this limiter admits every size.
        if (trackAllocation)
            limiter = new SizeLimiter() {
                public boolean reserve(long bytesNeeded) {
                    return true;
                }

                public boolean release(long bytesFreed) {
                    return true;
                }
            };
    }

    public Bitmap trackBitmap(Bitmap bitmap) {
        if (limiter != null) {
            // For example, 400 row bytes and a height of 300 count as 120000 bytes.
            int bytes = bitmap.getRowBytes() * bitmap.getHeight();
            limiter.reserve(bytes);
            bitmaps.add(bitmap);
            allocatedBytes += bytes;
            if (DebugLog.isEnabled())
                DebugLog.log("bfh_alloc, sz: " + String.valueOf(allocatedBytes) + ", n: " + String.valueOf(getCount()));
        }
        return bitmap;
    }

    public void untrackBitmap(Bitmap bitmap) {
        // Bitmaps enter the set only when the limiter exists, so with tracking off this branch is
        // skipped and the null limiter is never called.
        if (bitmaps.contains(bitmap)) {
            int bytes = bitmap.getRowBytes() * bitmap.getHeight();
            limiter.release(bytes);
            bitmaps.remove(bitmap);
            allocatedBytes -= bytes;
            if (DebugLog.isEnabled())
                DebugLog.log("bfh_free, sz: " + String.valueOf(allocatedBytes) + ", n: " + String.valueOf(getCount()));
        }
    }

    public int getCount() {
        return bitmaps.size();
    }
}
