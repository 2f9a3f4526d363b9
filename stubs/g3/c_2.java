package g3;

import android.app.Activity;

/**
 * Stand-in for the consent service's consent information: updated once a request has been
 * answered, obtained once a form has been dismissed.
 */
public class c_2 {
    boolean updated;
    boolean obtained;

    /** Requests the information; a finishing activity gets an error instead. */
    public void b(Activity activity, d_2 params, Runnable onUpdated, f_2.ErrorListener onError) {
        f_2.post(() -> {
            if (activity.isFinishing()) {
                onError.a(new e_2(1, "activity is finishing"));
            } else {
                updated = true;
                onUpdated.run();
            }
        });
    }

    /** A form is available. */
    public boolean a() {
        return updated;
    }

    /** Consent is obtained. */
    public boolean d() {
        return obtained;
    }
}
