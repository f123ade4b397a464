/*
 * Shows a dialog about a missing permission and opens this app's system settings. The dialog
 * cannot be cancelled. Its positive button dismisses it and opens settings. Its negative button
 * dismisses it and finishes the activity when requested. Both settings launches use request code
 * 101, so the activity's onActivityResult receives that code.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.hihonor.trustagent.R;

public class TrustAgentUtil {
    private static final String TAG = "TrustAgentUtil";

    public static void showMissingPermissionDialog(final Activity activity, String msg,
        final boolean isNeedFinished) {
        if (activity == null) {
            TrustAgentLog.error(TAG, "showMissingPermissionDialog activity is null");
            return;
        }
        // setCancelable(false) keeps back presses and outside taps from closing the dialog, so the
        // user must pick a button.
        new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false).setPositiveButton(
            activity.getString(R.string.go_settings), new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    TrustAgentUtil.openAppSettings(activity);
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (isNeedFinished) {
                        activity.finish();
                    }
                }
            }).create().show();
    }

    public static void openAppSettings(Activity context) {
        if (context == null) {
            TrustAgentLog.error(TAG, "context is null");
            return;
        }
        try {
            // The "package:" URI points the details screen at this app. If no activity handles it,
            // the catch falls back to the general applications list.
            context.startActivityForResult(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                .setData(Uri.parse("package:" + context.getPackageName())), 101);
        } catch (ActivityNotFoundException e) {
            context.startActivityForResult(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"),
                101);
        }
    }
}
