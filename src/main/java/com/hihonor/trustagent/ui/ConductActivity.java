/*
 * Runs the smart-lock settings screen. The layout holds a ConductPreference fragment, a toolbar,
 * and a tip that opens the system Bluetooth settings when tapped. The tip is hidden while
 * Bluetooth is on: onResume checks the adapter, and a state-change receiver, registered in
 * onCreate and unregistered in onDestroy, keeps it current. onCreate also asks for
 * BLUETOOTH_CONNECT; a grant refreshes the fragment's trust list, a user-fixed denial shows a
 * dialog, and any other denial closes the screen. When the caller asks for it, trust agents exist
 * and the keyguard is secure, a choice dialog returns the chosen mode as the activity result.
 */
package com.hihonor.trustagent.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.hihonor.android.content.pm.PackageManagerEx;
import com.hihonor.android.widget.ActionBarEx;
import com.hihonor.android.widget.HwToolbar;
import android.widget.ListView;
import com.hihonor.trustagent.R;
import com.hihonor.uikit.hnblurbasepattern.widget.HnBlurBasePattern;
import com.hihonor.uikit.hnblurbasepattern.widget.HnPatternHelper;
import com.hihonor.uikit.phone.hwcheckbox.widget.HwCheckBox;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import app.util.DisplayUtils;
import app.util.FoldDisplayManager;
import app.util.NotchUtil;
import app.util.StateUpdater;
import app.util.StatisticsReporter;
import app.util.TrustAgentLog;
import app.util.TrustAgentManager;
import app.util.TrustAgentUtil;
import app.util.UiStyleUtil;

public class ConductActivity extends Activity implements View.OnClickListener {
    private static final String LOG_TAG = "ConductActivity";

    /**
     * The toolbar corresponding to ConductActivity
     */
    private HwToolbar toolbar;

    /**
     * Looked up in onCreate and may be null if the layout lacks it, so every use checks for null
     * first.
     */
    private View openBluetoothTip;

    private Context context;
    /**
     * Points at the fragment found in onCreate; the fragment is held weakly, so get() is
     * null-checked before each use.
     */
    private WeakReference<ConductPreference> preferenceRef = null;

    /**
     * Set in onCreate only when the caller asks for the choice dialog; the negative button clears
     * it so later resumes stop showing the dialog.
     */
    private boolean needShowDialog = false;

    /**
     * Built lazily by showDialogIfNeeded and reused across resumes; onStop dismisses it and drops
     * the reference.
     */
    private AlertDialog dialog = null;

    private HnBlurBasePattern blurPattern;
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                TrustAgentLog.warn(LOG_TAG, "mBlueToothStateBroadcastReceiver onReceive, intent is null");
                return;
            }
            // Defaults to 0 when the extra is missing. Any state other than STATE_ON, including
            // STATE_TURNING_ON, counts as off and shows the tip.
            int blueToothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            updateTipVisibility(blueToothState == BluetoothAdapter.STATE_ON);
        }
    };

    /**
     * Kept in a field so the same instance added in onCreate can be removed in onDestroy.
     */
    private FoldDisplayManager.FoldListener configListener = mode -> ConductActivity.this.setOrientationMode(mode);

    /**
     * Matched against requestCode in onRequestPermissionsResult.
     */
    private final int bluetoothPermissionRequestCode = 1016;

    @Override
    public void finish() {
        super.finish();
        // Every close goes through here, including the dialog's positive button and the
        // permission-denied path, so each one sends this report.
        new StatisticsReporter(this).report(2);
    }

    @Override
    public void onClick(View view) {
        // Only the Bluetooth tip is wired to this listener; any other view is ignored.
        if (view != openBluetoothTip) {
            return;
        }

        Intent btSettings = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        btSettings.setPackage("com.android.settings");
        // NEW_TASK starts the system settings screen in its own task rather than on top of this
        // one.
        btSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(btSettings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TrustAgentLog.debug(LOG_TAG, "ConductActivity oncreate");
        // Window flags are applied before super.onCreate and setContentView, so they are in place
        // before the content is built.
        setTransparentStatusBar();
        super.onCreate(savedInstanceState);
        // Calls a hidden Bundle setting by reflection; if that fails, only a warning is logged and
        // creation continues.
        disableBundleDefuse();
        // Phones are locked to portrait unless the fold display mode is 1. Tablets and mode 1 keep
        // free rotation, matching setOrientationMode.
        if (!DisplayUtils.isTablet()) {
            if (FoldDisplayManager.getInstance().getDisplayMode() != 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // The application context is used later for TrustAgentManager and resource lookups.
        context = getApplicationContext();
        setContentView(R.layout.no_trust_layout);
        DisplayUtils.enableCutoutMode(this);
        // Fills the notch cache that initToolbar reads through getCachedNotchRect, so it must run
        // before initToolbar.
        NotchUtil.setCachedNotchRect(NotchUtil.getNotchRect());
        initToolbar();
        openBluetoothTip = findViewById(R.id.open_bluetooth_tip);
        if (openBluetoothTip != null) {
            openBluetoothTip.setOnClickListener(this);
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getWindow().setNavigationBarColor(getResources().getColor(R.color.magic_color_bg_cardview));
        // Must run after openBluetoothTip is looked up, because it pads that view.
        applyWindowInsets();
        // The fragment is cast to ConductPreference. If no fragment has that id, the reference
        // holds null, which updateTipVisibility and the permission callback tolerate.
        preferenceRef = new WeakReference<>((ConductPreference) getFragmentManager().findFragmentById(R.id.settings_fragment));
        registerReceiver(bluetoothStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);

        // isSmartLockSupported needs at least one trust agent and a secure keyguard, and
        // TrustAgentManager must also report support.
        if (isSmartLockSupported() && TrustAgentManager.isGoogleSmartLockSupported()) {
            Intent intent = getIntent();
            if (intent == null) {
                // Returning here also skips the fold listener registration, permission request and
                // blur setup below.
                return;
            }
            // a caller passing 0 lets the user choose between the smart lock variants
            if (intent.getIntExtra("use_new_trustagent", 1) == 0) {
                // A missing extra defaults to 1, so the dialog appears only when the caller
                // explicitly passes 0.
                TrustAgentLog.debug(LOG_TAG, "support smartlock,need show dialog to choose!");
                needShowDialog = true;
            }
        }
        // register fold listener
        FoldDisplayManager.getInstance().addListener(configListener);
        // No prompt when the permission is already granted. The answer arrives in
        // onRequestPermissionsResult under bluetoothPermissionRequestCode.
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is made from onCreate, so the permission dialog can appear over the
            // screen on first launch.
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    bluetoothPermissionRequestCode);
        }
        // The blur pattern is bound to the fragment's list, found by the platform list id and
        // assumed to be a ListView, and then applied to the toolbar.
        UiStyleUtil.setStatusBarStyle(this);
        blurPattern = findViewById(R.id.hn_trust_blur_pattern);
        HnPatternHelper.bindListView((ListView) findViewById(android.R.id.list), blurPattern);
        UiStyleUtil.applyBlurToToolbar(blurPattern, toolbar, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TrustAgentLog.debug(LOG_TAG, "ConductActivity onDestroy");
        // Pairs with registerReceiver in onCreate; the receiver stays active from onCreate through
        // onDestroy, including while the activity is stopped.
        unregisterReceiver(bluetoothStateReceiver);
        // unregister fold listener
        FoldDisplayManager.getInstance().removeListener(configListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A null or empty result, which can come from a cancelled request, is ignored.
        if (permissions == null || grantResults == null) {
            return;
        }

        if (grantResults.length <= 0) {
            return;
        }

        if (requestCode == bluetoothPermissionRequestCode) {
            // Only one permission is requested, so only the first result is read.
            TrustAgentLog.info(LOG_TAG, "grantResults=" + grantResults[0]);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TrustAgentLog.info(LOG_TAG, "PERMISSION GRANTED");
                // refresh smart lock list when BLUETOOTH_CONNECT permission granted
                if (preferenceRef == null || preferenceRef.get() == null) {
                    return;
                }
                preferenceRef.get().refreshTrustList();
            } else if ((PackageManagerEx.getPermissionFlags(getPackageManager(),
                    Manifest.permission.BLUETOOTH_CONNECT, getPackageName(), UserHandle.getUserHandleForUid(Process.myUid()))
                    & PackageManager.FLAG_PERMISSION_USER_FIXED) != 0) {
                // FLAG_PERMISSION_USER_FIXED is set when the user has fixed the denial, so the
                // system will not prompt again and an explanatory dialog is shown instead.
                TrustAgentUtil.showMissingPermissionDialog(this,
                        getString(R.string.permission_bluetooth_connect), true);
            } else {
                // An ordinary denial closes the screen; finish() also sends the statistics report.
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        // Reads the live adapter state before super.onResume, so the tip is correct every time the
        // screen returns.
        updateTipVisibility(BluetoothAdapter.getDefaultAdapter().isEnabled());
        super.onResume();
        // Shows the choice dialog on each resume while needShowDialog stays set.
        showDialogIfNeeded();
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrustAgentLog.debug(LOG_TAG, "ConductActivity onStop");
        // The dialog is dismissed on stop, but needShowDialog is kept, so the next resume builds
        // and shows a new dialog.
        dismissDialog();
    }

    /**
     * Builds the choice dialog from a custom layout with a checkbox. Negative with the box checked
     * sets mode 1, negative unchecked sets mode 0, and positive sets mode 2. The negative button
     * leaves the screen open with the result already set.
     */
    private AlertDialog createDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_update_trustagent, null);
        final HwCheckBox doNotAskCheckBox = layout.findViewById(R.id.do_not_ask_checkbox);

        return new AlertDialog.Builder(this)
                .setView(layout)
                .setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared first so the next onResume does not show the dialog again.
                        needShowDialog = false;
                        if (doNotAskCheckBox.isChecked()) {
                            TrustAgentLog.debug(LOG_TAG, "use honor smart lock!");
                            setResultWithMode(1);
                        } else {
                            setResultWithMode(0);
                        }
                    }
                })
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrustAgentLog.debug(LOG_TAG, "use smart lock!");
                        // The result is set before finish() so it reaches the caller; every trust
                        // agent is then removed.
                        setResultWithMode(2);
                        finish();
                        clearTrustAgents();
                    }
                })
                .create();
    }

    /**
     * Clearing the field makes the next showDialogIfNeeded build a fresh dialog.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.hw_toolbar);
        // Forces the split toolbar mode before the toolbar becomes the action bar.
        ActionBarEx.setSplitToolbarForce(toolbar, true);
        this.setActionBar(toolbar);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(R.string.smart_lock);
        }
        // Adds the cached notch rect to the existing side padding and zeroes the top and bottom.
        // Example: a notch left of 80 with an existing left padding of 16 gives a left padding of
        // 96.
        if (NotchUtil.hasNotch() && !DisplayUtils.curvedSideDisplay) {
            int marginStart = NotchUtil.getCachedNotchRect().left;
            int marginEnd = NotchUtil.getCachedNotchRect().right;
            toolbar.setPadding(marginStart + toolbar.getPaddingLeft(), 0, marginEnd + toolbar.getPaddingRight(), 0);
        }
    }

    /**
     * Insets are applied only in portrait; in landscape nothing is changed.
     */
    private void applyWindowInsets() {
        if (DisplayUtils.isLandscape(this)) {
            return;
        }

        Rect rect = DisplayUtils.getDisplaySafeInsets();
        // Curved side displays skip padding the tip but still get the action bar insets and side
        // display mode.
        if (!DisplayUtils.curvedSideDisplay) {
            DisplayUtils.applyPadding(openBluetoothTip, rect);
        }
        DisplayUtils.applySafeInsetsToActionBar(this, rect);
        DisplayUtils.setSideDisplayMode(this);
    }

    /**
     * The net result is no translucent flag, system bar backgrounds drawn by the window, content
     * laid out under the status bar, and a transparent status bar.
     */
    private void setTransparentStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int statusBarFlag = window.getDecorView().getSystemUiVisibility();
        statusBarFlag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(statusBarFlag);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    private void setOrientationMode(int mode) {
        // Mode values come from the fold listener; only 1 unlocks rotation, and any other value
        // locks the screen to portrait.
        if (mode == 1) {
            // allow auto rotation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            // disable auto rotation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Synchronized on the class; it returns the instance supplied by
     * TrustAgentManager.getInstance.
     */
    private static synchronized TrustAgentManager getTrustAgentManager(Context context) {
        return TrustAgentManager.getInstance(context);
    }

    /**
     * Removes each key in the map returned by getTrustAgentMap, one call per entry.
     */
    private void clearTrustAgents() {
        Map<String, String> trustAgentMap = getTrustAgentManager(context).getTrustAgentMap();
        for (Map.Entry<String, String> entry : trustAgentMap.entrySet()) {
            getTrustAgentManager(context).removeTrustAgent(entry.getKey());
        }
    }

    /**
     * true is supported  false unsupported
     *
     * @return boolean
     */
    private boolean isSmartLockSupported() {
        // Returns false when there is no manager or no trust agent; otherwise the result is
        // whether the keyguard is secure.
        if (getTrustAgentManager(context) == null || getTrustAgentManager(context).getTrustAgentMap().size() == 0) {
            return false;
        }
        return StateUpdater.isKeyguardSecure(context);
    }

    /**
     * Uses the same extra key the caller passes in, with result code 2. The value is 0, 1 or 2, as
     * chosen in createDialog.
     */
    private void setResultWithMode(int mode) {
        Intent result = new Intent();
        result.putExtra("use_new_trustagent", mode);
        setResult(2, result);
    }

    /**
     * Invokes the static BaseBundle.setShouldDefuse(true). For a static method, the receiver
     * passed to invoke is ignored. Each failure type is logged under its own message and is never
     * rethrown.
     */
    private void disableBundleDefuse() {
        String desc = "setShouldDefuse Exception";
        try {
            Class<?> baseBundle = Class.forName("android.os.BaseBundle");
            Method method = baseBundle.getMethod("setShouldDefuse", boolean.class);
            method.invoke(baseBundle, true);
            return;
        } catch (ClassNotFoundException e) {
            desc = "ClassNotFoundException in setShouldDefuse";
        } catch (NoSuchMethodException e) {
            desc = "NoSuchMethodException in setShouldDefuse";
        } catch (InvocationTargetException e) {
            desc = "InvocationTargetException in setShouldDefuse";
        } catch (IllegalAccessException e) {
            desc = "IllegalAccessException in setShouldDefuse";
        } catch (Exception e) {
            desc = "setShouldDefuse Exception";
        }
        TrustAgentLog.warn(LOG_TAG, desc);
    }

    /**
     * Does nothing unless onCreate set needShowDialog. Otherwise it reuses or creates the dialog,
     * shows it, and then adjusts its custom panel.
     */
    private void showDialogIfNeeded() {
        if (!needShowDialog) {
            TrustAgentLog.warn(LOG_TAG, "not need show dialog");
            return;
        }

        if (dialog == null) {
            dialog = createDialog();
        }

        // The dialog is shown before the panel is searched for, so that its content views exist.
        dialog.show();
        if (dialog.getWindow() == null) {
            return;
        }

        // Looks up the platform id named customPanel. If the platform has no such id, the lookup
        // finds no view and the method returns.
        FrameLayout frameLayout = dialog.getWindow()
                .findViewById(context.getResources().getIdentifier("customPanel", "id", "android"));
        if (frameLayout == null) {
            return;
        }

        // Assumes the panel's layout params are margin params.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams();
        if (lp == null) {
            return;
        }
        // Sets only the bottom margin from the dimension; the top and side margins are set to
        // zero.
        lp.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_marginBottom));
        frameLayout.setLayoutParams(lp);
    }

    /**
     * The tip is changed only while both the tip view and the fragment exist.
     */
    private void updateTipVisibility(boolean isBluetoothOn) {
        if (preferenceRef == null) {
            return;
        }

        ConductPreference preference = preferenceRef.get();
        if (openBluetoothTip == null || preference == null) {
            return;
        }

        openBluetoothTip.setVisibility(isBluetoothOn ? View.GONE : View.VISIBLE);
    }
}
