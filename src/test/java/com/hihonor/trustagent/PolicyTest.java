/*
 * Exercises the smart-lock choice dialog and the password-quality policy. setUp sets the
 * smart-lock property and the two msc.config properties, and stores a bonded, connected watch as a
 * trusted device. The choice tests open the screen with use_new_trustagent 0 in the intent, answer
 * the dialog and read the returned mode through chosenMode. The policy test opens the screen with
 * no intent and the switch stored on, then sends a device-policy change broadcast and checks both
 * the switch view and its secure setting.
 */
package com.hihonor.trustagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothClass;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.Switch;

import com.hihonor.trustagent.ui.ConductActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A device whose properties turn on the smart-lock choice and the password-quality policy (each
 * test class runs in its own process, so these properties are read as the app starts): the choice
 * dialog and the device-policy broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    /**
     * Assigned by each test's open call. tearDown destroys only the controller held last, so a
     * test that reopens the screen must destroy the earlier one itself.
     */
    private ActivityController<ConductActivity> controller;

    @Before
    public void setUp() {
        // These properties are set before Host.setUp and before any screen opens, because the app
        // reads them as it starts.
        SystemProperties.set("ro.config.use_google_smartlock", "true");
        SystemProperties.set("msc.config.opta", "07");
        SystemProperties.set("msc.config.optb", "840");
        Host.setUp();
        Host.grantBluetooth();
        Host.bond("Watch", TrustJobsTest.WATCH, BluetoothClass.Device.WEARABLE_WRIST_WATCH, true);
        // Stores the watch as trusted, which gives the update path a device to remove.
        TrustJobsTest.store().addTrustAgent(TrustJobsTest.WATCH, "Watch");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private ConductActivity openChoice() {
        controller = Host.open(ConductActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), ConductActivity.class).putExtra("use_new_trustagent", 0));
        return controller.get();
    }

    /**
     * Each answer to the dialog sets result code 2. The chosen mode comes back in the
     * use_new_trustagent extra; -1 here only means the extra was absent.
     */
    private static int chosenMode(ConductActivity activity) {
        assertEquals(2, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra("use_new_trustagent", -1);
    }

    @Test
    public void denyingTheChoiceKeepsTheScreenAndTellsWhetherToAskAgain() {
        ConductActivity activity = openChoice();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        // Denying with the box unticked returns mode 0 and leaves the screen open.
        assertEquals(0, chosenMode(activity));
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();

        activity = openChoice();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.do_not_ask_checkbox)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals(1, chosenMode(activity));
    }

    @Test
    public void updatingFinishesAndRemovesTheTrustedDevices() {
        ConductActivity activity = openChoice();
        // Accepting returns mode 2, finishes the screen and empties the stored trusted-device map.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(2, chosenMode(activity));
        assertTrue(activity.isFinishing());
        assertTrue(TrustJobsTest.store().getTrustAgentMap().isEmpty());
    }

    @Test
    public void aRequiredPasswordQualityTurnsTheSwitchOff() {
        TrustJobsTest.store().setTrustAgentSwitch(true);
        controller = Host.open(ConductActivity.class, null);
        Switch smartLock = controller.get().findViewById(R.id.smart_lock_switch);
        assertTrue(smartLock.isChecked());

        DevicePolicyManager policy = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName("com.example", "com.example.Admin");
        // The admin is made active before a password quality is set on its behalf. The broadcast
        // then makes the screen read the policy again.
        shadowOf(policy).setActiveAdmin(admin);
        policy.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent(DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED));
        Host.settle();
        // A required quality unchecks and disables the switch and writes 0 to the
        // trust_agent_switch secure setting. The -1 default would show the setting was never
        // written.
        assertFalse(smartLock.isChecked());
        assertFalse(smartLock.isEnabled());
        assertEquals(0, Settings.Secure.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
            "trust_agent_switch", -1));
    }
}
