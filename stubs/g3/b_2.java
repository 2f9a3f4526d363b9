package g3;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the consent service's form: a plain dialog. Dismissing it obtains consent.
 */
public class b_2 {
    private final c_2 consent;

    b_2(c_2 consent) {
        this.consent = consent;
    }

    public void a(Activity activity, f_2.ErrorListener onDismissed) {
        if (activity.isFinishing()) {
            f_2.post(() -> onDismissed.a(new e_2(3, "activity is finishing")));
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Consent form (stand-in)")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    // Any dismissal marks consent obtained, whatever the user chose, unlike the
                    // real form.
                    consent.obtained = true;
                    onDismissed.a(null);
                })
                .show();
    }
}
