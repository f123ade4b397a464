package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds and shows the app's two-button dialogs.
 */
public class DialogUtils {
    /**
     * Shows a dialog with a custom view; each button runs its runnable, if any, and then the dialog closes.
     */
    public static AlertDialog showViewDialog(Context context, int title, View view, int positive,
        int negative, Runnable onPositive, Runnable onNegative,
        DialogInterface.OnCancelListener onCancel, DialogInterface.OnDismissListener onDismiss) {
        return show(new AlertDialog.Builder(context).setTitle(title).setView(view), positive, negative,
            onPositive, onNegative, onCancel, onDismiss);
    }

    /**
     * Shows a dialog with a message; each button runs its runnable, if any, and then the dialog closes.
     */
    public static AlertDialog showMessageDialog(Context context, int title, String message,
        int positive, int negative, Runnable onPositive, Runnable onNegative,
        DialogInterface.OnCancelListener onCancel, DialogInterface.OnDismissListener onDismiss) {
        return show(new AlertDialog.Builder(context).setTitle(title).setMessage(message), positive,
            negative, onPositive, onNegative, onCancel, onDismiss);
    }

    private static AlertDialog show(AlertDialog.Builder builder, int positive, int negative,
        Runnable onPositive, Runnable onNegative, DialogInterface.OnCancelListener onCancel,
        DialogInterface.OnDismissListener onDismiss) {
        AlertDialog dialog = builder.setPositiveButton(positive, (d, which) -> run(onPositive))
            .setNegativeButton(negative, (d, which) -> run(onNegative))
            .setOnCancelListener(onCancel)
            .setOnDismissListener(onDismiss)
            .create();
        dialog.show();
        return dialog;
    }

    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
