package g3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the consent service (the real library is not served here). It keeps one consent
 * information per application: consent is required until a form has been shown and dismissed.
 * Every answer arrives on the main thread, as the service's do.
 */
public abstract class f_2 {
    private static Context owner;
    private static c_2 info;

    public interface FormListener {
        void a(b_2 form);
    }

    /** Gets the error, or null when the form was shown and dismissed. */
    public interface ErrorListener {
        void a(e_2 error);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The consent information of the application that context belongs to. */
    public static c_2 a(Context context) {
        Context app = context.getApplicationContext();
        if (owner != app) {
            owner = app;
            info = new c_2();
        }
        return info;
    }

    /** Loads a form; it fails while the consent information has not been updated. */
    public static void b(Context context, FormListener onLoaded, ErrorListener onError) {
        final c_2 consent = a(context);
        post(() -> {
            if (consent.updated)
                onLoaded.a(new b_2(consent));
            else
                onError.a(new e_2(2, "consent information not updated"));
        });
    }

    /** Shows the form, which also serves as the privacy options. */
    public static void c(Activity activity, ErrorListener onDismissed) {
        final c_2 consent = a(activity);
        if (consent.updated)
            new b_2(consent).a(activity, onDismissed);
        else
            post(() -> onDismissed.a(new e_2(2, "consent information not updated")));
    }
}
