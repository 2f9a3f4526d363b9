/*
 * Stateless static helpers for clamping, size comparison, empty-aware string checks, stream
 * copying and the external storage state.
 */
package app.imaging;

import android.os.Environment;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class Utils {

    static public class Size {
        public int width;
        public int height;
        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
        public boolean sameAs(Size value) {
            // A null argument counts as a different size.
            return value != null && this.width == value.width && this.height == value.height;
        }
    }

    public static float clampFloat(float value, float min, float max) {
        // If min is greater than max, values below min return min and all others return max.
        if (value < min)
            return min;
        else if (value > max)
            return max;
        return value;
    }

    public static int clampInt(int value, int min, int max) {
        if (value < min)
            return min;
        else if (value > max)
            return max;
        return value;
    }

    public static void copyStream(InputStream in, OutputStream out) {
        // Each read moves up to 64 KB; the loop ends only when read returns -1.
        byte[] buf = new byte[64 * 1024]; // 64 kb
        int bytesRead;
        try {
            // Both streams are closed whether or not the copy succeeds. Any failure is rethrown
            // unchecked.
            try {
                while((bytesRead = in.read(buf)) != -1) {
                    out.write(buf, 0, bytesRead);
                }
            } finally {
                try {
                    // The nested finally closes out even if closing in throws.
                    in.close();
                } finally {
                    out.close();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean stringsEqual(String v1, String v2) {
        // Null and empty count as equal: stringsEqual(null, "") is true, and stringsEqual("a",
        // null) is false.
        boolean empty1 = v1 == null || v1.length() == 0;
        boolean empty2 = v2 == null || v2.length() == 0;
        if (empty1 != empty2)
            return false;
        if (empty1)
            return true;
        return v1.equals(v2);
    }

    public static boolean isExternalStorageMounted() {
        // Storage mounted read-only reports a different state, so this returns false for it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return true;
        return false;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
