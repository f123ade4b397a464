/*
 * Drives the smart-lock screen (ConductActivity) under Robolectric and checks what each user
 * action leaves behind in settings, in the enabled trust agents and in the views. Each test first
 * seeds bonded Bluetooth devices through Host.bond and the stored trusted list through store(). It
 * then opens the screen with open() and acts on the switch, list rows, dialogs, broadcasts,
 * permission results or configuration. Finally it reads back Secure and Global integers,
 * agentEnabled(), adapter counts, toasts or log lines. setUp grants Bluetooth and zeroes
 * show_hnlock_first before every test, and tearDown destroys the controller, so each test has to
 * call open() before it ends.
 */
package com.hihonor.trustagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Process;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.widget.LockPatternUtils;
import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.trustagent.ui.ConductActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.util.HashCalculator;
import app.util.TrustAgentManager;

/**
 * The smart-lock screen's jobs: the switch, adding and removing a trusted device, the broadcasts,
 * the permission, orientation and fold, and usage events.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustJobsTest {
    /**
     * The component that agentEnabled() looks for among the trust agents enabled for user 0.
     */
    static final ComponentName AGENT = new ComponentName("com.hihonor.systemserver",
        "com.hihonor.systemserver.trustagent.HnTrustAgent");
    /**
     * Addresses of the two wearables the tests bond; WATCH is the one the tests store as trusted,
     * BAND is never stored.
     */
    static final String WATCH = "AA:BB:CC:DD:EE:01";
    static final String BAND = "AA:BB:CC:DD:EE:02";

    /**
     * Set by open(). Since open() overwrites this field, tests that reopen the screen destroy the
     * current controller first; otherwise the old activity would never reach destroy.
     */
    private ActivityController<ConductActivity> controller;
    private ConductActivity activity;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Zeroing show_hnlock_first gives the tests that expect it to become 1 a known starting value.
     */
    @Before
    public void setUp() {
        Host.setUp();
        Host.grantBluetooth();
        Settings.Global.putInt(resolver, "show_hnlock_first", 0);
    }

    @After
    public void tearDown() {
        // Walks the activity through pause, stop and destroy in lifecycle order; a null controller
        // here means the test never called open().
        controller.pause().stop().destroy();
    }

    private void open() {
        // Keeps the controller for lifecycle steps and configuration changes, and the activity for
        // view lookups and shadow queries.
        controller = Host.open(ConductActivity.class, null);
        activity = controller.get();
    }

    /**
     * Returns TrustAgentManager.getInstance for the application; tests write to it before open()
     * so the screen starts from that state, and read it after actions to see what was saved.
     */
    static TrustAgentManager store() {
        return TrustAgentManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Uses -1 as the default, so a setting that was never written reads as -1 and cannot pass for
     * 0 or 1.
     */
    private int secure(String name) {
        return Settings.Secure.getInt(resolver, name, -1);
    }

    /**
     * Same as secure(): -1 means the Global setting was never written.
     */
    private int global(String name) {
        return Settings.Global.getInt(resolver, name, -1);
    }

    /**
     * True when AGENT is among the trust agents LockPatternUtils reports as enabled for user 0.
     */
    static boolean agentEnabled() {
        return new LockPatternUtils(RuntimeEnvironment.getApplication()).getEnabledTrustAgents(0).contains(AGENT);
    }

    private Switch smartLockSwitch() {
        return activity.findViewById(R.id.smart_lock_switch);
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    /**
     * The view holder exists only for a row that is laid out; for any other position
     * findViewHolderForAdapterPosition returns null and this throws NullPointerException.
     */
    private void click(int listId, int position) {
        list(listId).findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.settle();
    }

    /**
     * Presses BUTTON_POSITIVE or BUTTON_NEGATIVE on the most recently shown dialog and returns
     * that dialog so callers can inspect it further.
     */
    private static AlertDialog clickDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        Host.settle();
        return dialog;
    }

    /**
     * Takes the next activity the screen started for a result, checks its request code and action,
     * then delivers resultCode with no data as if that activity had finished. Example: answer(101,
     * CONFIRM_DEVICE_CREDENTIAL, RESULT_OK) stands for a confirmed credential. It throws
     * NullPointerException if nothing was started.
     */
    private void answer(int expectedRequest, String expectedAction, int resultCode) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expectedRequest, request.requestCode);
        assertEquals(expectedAction, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, resultCode, null);
        Host.settle();
    }

    @Test
    public void switchOnWithConnectedTrustedDeviceTurnsTheAgentOnAndOffAgain() {
        Host.bond("Watch", WATCH, BluetoothClass.Device.WEARABLE_WRIST_WATCH, true);
        store().addTrustAgent(WATCH, "Watch");
        open();

        smartLockSwitch().setChecked(true);
        assertEquals(1, secure("trust_agent_switch"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_list).getVisibility());
        assertTrue(list(R.id.unlock_list).isEnabled());
        assertEquals(1, secure("trust_agent_state"));
        assertEquals(1, global("show_hnlock_first"));
        assertTrue(agentEnabled());

        smartLockSwitch().setChecked(false);
        assertEquals(0, secure("trust_agent_switch"));
        assertEquals(View.GONE, activity.findViewById(R.id.device_list).getVisibility());
        assertEquals(0, secure("trust_agent_state"));
        assertEquals(0, global("show_hnlock_first"));
        assertFalse(agentEnabled());
    }

    @Test
    public void switchOnWithoutConnectedTrustedDeviceShowsTheTip() {
        // The same trusted watch, but disconnected: the switch setting is still saved as 1, yet
        // AGENT stays off and a tip toast is shown instead.
        Host.bond("Watch", WATCH, BluetoothClass.Device.WEARABLE_WRIST_WATCH, false);
        store().addTrustAgent(WATCH, "Watch");
        open();

        smartLockSwitch().setChecked(true);
        assertEquals(activity.getString(R.string.magic_switch_enable_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(1, secure("trust_agent_switch"));
        assertFalse(agentEnabled());
    }

    @Test
    public void switchOnWithoutScreenLockAsksForOneFirst() {
        Host.bond("Watch", WATCH, BluetoothClass.Device.WEARABLE_WRIST_WATCH, true);
        store().addTrustAgent(WATCH, "Watch");
        // The keyguard is made not secure before open(), so turning the switch on leaves
        // trust_agent_switch at 0 and starts SET_NEW_PASSWORD with request code 100.
        Host.secureKeyguard(false);
        open();

        smartLockSwitch().setChecked(true);
        assertEquals(0, secure("trust_agent_switch"));
        // The keyguard is made secure before the result arrives, as after a real password setup.
        // Only after that result (code 1) does the switch save as 1 and AGENT become enabled.
        Host.secureKeyguard(true);
        answer(100, "android.app.action.SET_NEW_PASSWORD", 1);
        assertEquals(1, secure("trust_agent_switch"));
        assertTrue(agentEnabled());
    }

    @Test
    public void addingAConnectedPairedDeviceAsksForTheCredentialThenTrustsIt() {
        // The watch is connected but not stored, so it sits at position 0 of paired_list; the
        // switch is set on beforehand so the lists are available.
        Host.bond("Watch", WATCH, BluetoothClass.Device.WEARABLE_WRIST_WATCH, true);
        store().setTrustAgentSwitch(true);
        open();

        click(R.id.paired_list, 0);
        assertEquals(activity.getString(R.string.security_dialog_title),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Confirming the security dialog leads to a CONFIRM_DEVICE_CREDENTIAL request with code
        // 101. The device is stored only after RESULT_OK comes back.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        answer(101, "android.app.action.CONFIRM_DEVICE_CREDENTIAL", Activity.RESULT_OK);

        // The stored entry here is the SHA-256 hex of the address, then "---", the name and "###".
        // The device moves from paired_list (0 rows) to unlock_list (1 row).
        assertEquals(HashCalculator.sha256Hex(WATCH) + "---Watch###",
            Settings.Secure.getString(resolver, "trust_agent_list"));
        assertEquals(1, list(R.id.unlock_list).getAdapter().getItemCount());
        assertEquals(0, list(R.id.paired_list).getAdapter().getItemCount());
        assertTrue(agentEnabled());
    }

    @Test
    public void addingADisconnectedDeviceOnlyTellsSo() {
        // BAND is bonded but disconnected. After the security dialog is confirmed, the screen
        // shows a "Disconnected" toast, starts no credential activity and stores nothing.
        Host.bond("Band", BAND, BluetoothClass.Device.WEARABLE_WRIST_WATCH, false);
        store().setTrustAgentSwitch(true);
        open();

        click(R.id.paired_list, 0);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(store().getTrustAgentMap().isEmpty());
    }

    @Test
    public void removingTheLastTrustedDeviceListsItAsPairedAndTurnsAllOff() {
        // The watch is the only trusted device. Deleting it through the confirm dialog, whose
        // delete button uses unlock_device_delete_textcolor, empties the store, returns the watch
        // to paired_list and turns the state, the switch view and the saved switch off.
        Host.bond("Watch", WATCH, BluetoothClass.Device.WEARABLE_WRIST_WATCH, false);
        store().addTrustAgent(WATCH, "Watch");
        store().setTrustAgentSwitch(true);
        open();

        click(R.id.unlock_list, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getColor(R.color.unlock_device_delete_textcolor),
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        assertTrue(store().getTrustAgentMap().isEmpty());
        assertEquals(1, list(R.id.paired_list).getAdapter().getItemCount());
        assertEquals(0, secure("trust_agent_state"));
        assertFalse(smartLockSwitch().isChecked());
        assertEquals(0, secure("trust_agent_switch"));
    }

    /**
     * Sends the intent as an application broadcast, then calls Host.settle before the caller
     * asserts.
     */
    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Host.settle();
    }

    /**
     * Carries only EXTRA_STATE.
     */
    private static Intent adapterState(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    /**
     * No device extra is attached; the test flips the watch's connected flag through its shadow
     * before each broadcast.
     */
    private static Intent connection(int state) {
        return new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state);
    }

    @Test
    public void bluetoothBroadcastsDriveTheListsAndTheAgent() {
        BluetoothDevice watch = Host.bond("Watch", WATCH, BluetoothClass.Device.WEARABLE_WRIST_WATCH, false);
        Host.bond("Band", BAND, BluetoothClass.Device.WEARABLE_WRIST_WATCH, false);
        store().addTrustAgent(WATCH, "Watch");
        store().setTrustAgentSwitch(true);
        open();

        // Connecting the trusted watch sets trust_agent_state and show_hnlock_first to 1. A second
        // STATE_CONNECTED is sent with nothing asserted after it, then a disconnect drops
        // show_hnlock_first to 0.
        shadowOf(watch).setConnected(true);
        broadcast(connection(BluetoothAdapter.STATE_CONNECTED));
        assertEquals(1, secure("trust_agent_state"));
        assertEquals(1, global("show_hnlock_first"));
        broadcast(connection(BluetoothAdapter.STATE_CONNECTED));
        shadowOf(watch).setConnected(false);
        broadcast(connection(BluetoothAdapter.STATE_DISCONNECTED));
        assertEquals(0, global("show_hnlock_first"));

        // show_hnlock_first is put back to 1 by hand so the test can see the adapter turning off
        // reset it. STATE_OFF also hides paired_list and disables the switch, and STATE_ON
        // restores both.
        Settings.Global.putInt(resolver, "show_hnlock_first", 1);
        broadcast(adapterState(BluetoothAdapter.STATE_OFF));
        assertEquals(View.GONE, list(R.id.paired_list).getVisibility());
        assertFalse(smartLockSwitch().isEnabled());
        assertEquals(0, global("show_hnlock_first"));
        broadcast(adapterState(BluetoothAdapter.STATE_ON));
        assertEquals(View.VISIBLE, list(R.id.paired_list).getVisibility());
        assertTrue(smartLockSwitch().isEnabled());

        // A third device is bonded after open() and announced by BOND_BONDED. The count of 2 is
        // BAND plus the car kit; the trusted watch is in unlock_list instead.
        Host.bond("Car kit", "AA:BB:CC:DD:EE:03", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE, false);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertEquals(2, list(R.id.paired_list).getAdapter().getItemCount());

        // After ACTION_SHUTDOWN, a later STATE_OFF leaves paired_list visible, unlike the
        // STATE_OFF earlier in this test.
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        broadcast(adapterState(BluetoothAdapter.STATE_OFF));
        assertEquals(View.VISIBLE, list(R.id.paired_list).getVisibility());
    }

    @Test
    public void withoutThePermissionTheScreenAsksAndRefreshesOnceGranted() {
        // BLUETOOTH_CONNECT is denied before open(), so the screen requests it on start and lists
        // no paired devices even though the watch is connected.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Host.bond("Watch", WATCH, BluetoothClass.Device.WEARABLE_WRIST_WATCH, true);
        store().setTrustAgentSwitch(true);
        open();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
        assertEquals(0, list(R.id.paired_list).getAdapter().getItemCount());
        // The permission is granted in the shadow before the callback runs; the count of 1
        // afterwards shows that the grant result refilled paired_list.
        Host.grantBluetooth();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        Host.settle();
        assertEquals(1, list(R.id.paired_list).getAdapter().getItemCount());
    }

    private void denyFixed(ShadowActivity.PermissionsRequest request) {
        // Marks BLUETOOTH_CONNECT as FLAG_PERMISSION_USER_FIXED for this package and user, then
        // delivers a denial. This is the case the screen answers with the explanation dialog
        // rather than by finishing.
        activity.getPackageManager().updatePermissionFlags(Manifest.permission.BLUETOOTH_CONNECT,
            activity.getPackageName(), PackageManager.FLAG_PERMISSION_USER_FIXED,
            PackageManager.FLAG_PERMISSION_USER_FIXED, Process.myUserHandle());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        Host.settle();
    }

    @Test
    public void deniedForGoodShowsTheDialogWhoseButtonsOpenSettingsOrFinish() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        open();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // A plain denial, without the USER_FIXED flag, finishes the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());

        // The old controller is destroyed before open() replaces it. The earlier request's code
        // and permissions are reused for the new activity.
        controller.pause().stop().destroy();
        open();
        denyFixed(request);
        assertEquals(activity.getString(R.string.permission_bluetooth_connect),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The positive button opens this package's application details settings and leaves the
        // activity running.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
        assertFalse(activity.isFinishing());

        // The switch is turned on, then the negative button of the latest dialog is pressed, which
        // finishes the activity.
        smartLockSwitch().setChecked(true);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phonesStayPortraitUnlessUnfoldedAndTabletsFollowTheOrientation() {
        // Default build: portrait is requested. Fold display mode 1 gives UNSPECIFIED, and mode 2
        // gives PORTRAIT again.
        open();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        HwFoldScreenManagerEx.setDisplayMode(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        HwFoldScreenManagerEx.setDisplayMode(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Mode 0 is set back, and this controller is destroyed, before the screen is reopened as a
        // tablet.
        HwFoldScreenManagerEx.setDisplayMode(0);
        controller.pause().stop().destroy();

        // With ro.build.characteristics set to tablet, the intro image follows orientation:
        // pad_port_introduction on open, pad_land_introduction after a landscape configuration
        // change. The property is set back to default at the end.
        SystemProperties.set("ro.build.characteristics", "tablet");
        open();
        ImageView image = activity.findViewById(R.id.introduction);
        assertEquals(R.drawable.pad_port_introduction, shadowOf(image.getDrawable()).getCreatedFromResId());
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        Host.settle();
        assertEquals(R.drawable.pad_land_introduction, shadowOf(image.getDrawable()).getCreatedFromResId());
        SystemProperties.set("ro.build.characteristics", "default");
    }

    /**
     * Matches by substring over every captured log message, so "DataReporter info:event 10" would
     * also match a line with "event 100".
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void usageEventsAreRecorded() {
        Host.bond("Watch", WATCH, BluetoothClass.Device.WEARABLE_WRIST_WATCH, true);
        store().addTrustAgent(WATCH, "Watch");
        open();
        smartLockSwitch().setChecked(true);
        smartLockSwitch().setChecked(false);
        activity.findViewById(R.id.card_add_device).performClick();
        shadowOf(activity).clickMenuItem(2);
        activity.finish();

        for (String event : List.of("DataReporter info:event 100", "DataReporter info:event 101",
            "DataReporter info:event 102", "DataReporter info:event 103", "StatisticsReporter info:event 1",
            "StatisticsReporter info:event 2")) {
            assertTrue(event, logged(event));
        }
    }
}
