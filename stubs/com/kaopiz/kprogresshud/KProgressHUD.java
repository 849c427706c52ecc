/*
 * Stand-in for the progress HUD library's class: the published library has no static
 * showOnUniThread/dismissStatic, so this plain replacement shows one shared progress dialog.
 */
package com.kaopiz.kprogresshud;

import android.app.Activity;
import android.app.ProgressDialog;

public class KProgressHUD {
    private static ProgressDialog dialog;

    /** Shows the shared progress dialog on the activity's UI thread. */
    public static void showOnUniThread(Activity activity) {
        activity.runOnUiThread(() -> {
            if (dialog != null) dialog.dismiss();
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    /** Dismisses it from any thread. */
    public static void dismissStatic() {
        ProgressDialog shown = dialog;
        if (shown != null) shown.getWindow().getDecorView().post(() -> {
            shown.dismiss();
            if (dialog == shown) dialog = null;
        });
    }
}
