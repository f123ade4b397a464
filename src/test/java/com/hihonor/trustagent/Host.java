package com.hihonor.trustagent;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.internal.widget.ILockSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.LockSettingsService;

/**
 * The host's part for the start and the tests: the lock settings service, the Bluetooth adapter
 * with its bonded devices, the keyguard and the permission.
 */
public final class Host {
    private static final Set<BluetoothDevice> BONDED = new HashSet<>();

    private Host() {
    }

    /**
     * Registers the lock settings stand-in, turns Bluetooth on with no bonded device and makes the
     * keyguard secure.
     */
    public static void setUp() {
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class, LockSettingsService.create());
        BONDED.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(BONDED);
        secureKeyguard(true);
    }

    /**
     * Starts the activity as the system does, up to the window the window manager shows.
     */
    public static <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        settle();
        return controller;
    }

    /**
     * Runs what the main thread has due now: messages, layouts and drawing. (The clock stays, so
     * a fading scroll bar, which redraws until time has passed, does not keep it busy.)
     */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static BluetoothDevice bond(String name, String address, int deviceClass, boolean connected) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setConnected(connected);
        BONDED.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(BONDED);
        return device;
    }

    public static void secureKeyguard(boolean secure) {
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(secure);
    }

    public static void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * The texts the screen shows, in drawing order: each shown text view's text, a switch with its
     * state, and a text-less button's description.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view.getContentDescription() != null) {
                text = "[" + view.getContentDescription() + "]";
            }
            if (text.length() > 0) {
                texts.add(view instanceof CompoundButton
                    ? text + (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
