/*
 * Shows two Bluetooth device lists and a smart-lock switch, and keeps them in step with the stored
 * trusted devices, the Bluetooth adapter and device policy. refreshViewState rebuilds both lists
 * from the TrustAgentManager map and the bonded-device set, then derives the switch, card and list
 * states. It runs when the window becomes visible, after a bond completes, after a policy change
 * and after a device is added or removed. Tapping a paired device opens a dialog whose OK handler
 * records selectedDevice and currentAddress and asks the listener for a credential.
 * onUnlockDialogConfirm later reads that same state to move the device into the unlock list.
 * Broadcasts arrive through BroadcastManager, registered on attach and unregistered on detach, and
 * enabling or disabling goes through setSettingsUnlockState, which writes the global setting and
 * starts or stops the agent for userId.
 */
package com.hihonor.trustagent.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.hihonor.android.app.admin.DevicePolicyManagerEx;
import com.hihonor.android.bluetooth.BluetoothDeviceEx;
import com.hihonor.trustagent.R;
import com.hihonor.uikit.phone.hnlistcardlayout.widget.HnListCardLayout;
import com.hihonor.uikit.hwrecyclerview.widget.HwRecyclerView;
import com.hihonor.uikit.phone.hwswitch.widget.HwSwitch;
import com.hihonor.uikit.hwtextview.widget.HwTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.BroadcastManager;
import app.util.DataReporter;
import app.util.DeviceInfo;
import app.util.DialogUtils;
import app.util.DisplayUtils;
import app.util.HashCalculator;
import app.util.StatisticsReporter;
import app.util.StateUpdater;
import app.util.TrustAgentListener;
import app.util.TrustAgentLog;
import app.util.TrustAgentManager;
import app.util.TrustAgentUtil;

/**
 * TrustAgent master view. Manage the logic of the view.
 *
 */
public class HnTrustListView extends LinearLayout implements BroadcastManager.ReceiverListener {
    private static final String TAG = "HnTrustListView";
    private HwRecyclerView unlockListView;
    private HwRecyclerView pairedListView;
    private DeviceListAdapter unlockAdapter;
    private DeviceListAdapter pairedAdapter;
    private List<DeviceInfo> unlockDeviceList;
    private List<DeviceInfo> pairedDeviceList;
    private LinearLayout deviceList;
    private HnListCardLayout noUnlockTip;
    private HwTextView unlockTitle;
    private HwTextView pairedTitle;
    /**
     * Device picked in the last pair or remove dialog, assigned right after the dialog is shown
     * and read later by the dialog's positive runnable and by onUnlockDialogConfirm.
     */
    private DeviceInfo selectedDevice;
    /**
     * Last value passed to setViewState, which is whether the Bluetooth adapter was enabled;
     * refreshViewState reads it when deciding the paired title.
     */
    private boolean viewVisible;
    private AlertDialog dialog;
    private HwSwitch smartLockSwitch;
    private TrustAgentListener switchStateListener;
    private HnListCardLayout addDeviceCard;
    /**
     * Value of the global "show_hnlock_first" saved before enabling and written back on disable;
     * it stays at 1 if the setting was never read or was missing.
     */
    private int showHnLockFirst = 1;
    /**
     * Set by the enable that saves showHnLockFirst and cleared by the disable that writes it back,
     * so a second enable in between does not save the 1 written by the first.
     */
    private boolean isHnLockFirstSaved = false;
    /**
     * USER_NULL means not read yet. updateDbTrustSettings replaces it with the current user id,
     * and initViews sets it as well.
     */
    private int userId = UserHandle.USER_NULL;

    /**
     * Reset to false at the start of each refreshViewState and set by loadDevices when a stored
     * entry matches a connected bonded device; enableSmartLock and removeDeviceRunnable read it.
     */
    private boolean hasUnlockDeviceConnected = false;
    /**
     * Set once ACTION_SHUTDOWN arrives and never cleared here, so every later adapter state change
     * is ignored.
     */
    private boolean isShuttingDown = false;
    /**
     * Address captured when the pair dialog's OK runs; onUnlockDialogConfirm checks the connection
     * again against it before adding the device.
     */
    private String currentAddress = null;
    /**
     * Message 10001 rebinds both lists; handleConnectionStateChanged posts it with a delay, and
     * the Handler uses the looper of the thread that builds this view.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10001) {
                unlockAdapter.notifyDataSetChanged();
                pairedAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * HnTrustListView
     *
     * @param context          context
     * @param attr             attr
     */
    public HnTrustListView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    /**
     * HnTrustListView
     *
     * @param context          context
     * @param attr             attrs
     * @param defStyleAttr:    defStyleAttr
     */
    public HnTrustListView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    /**
     * Runs on every checked change of the switch, including the setChecked calls made by
     * refreshViewState, handleDevicePolicyChanged and removeDeviceRunnable once this listener is
     * attached.
     */
    private CompoundButton.OnCheckedChangeListener switchListener =
        new CompoundButton.OnCheckedChangeListener() {
            // Checked change listener for smart unlock settings
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                    String permission = getResources().getString(R.string.permission_bluetooth_connect);
                    // The early return leaves the lists, settings and agent untouched whatever the
                    // new checked state is.
                    TrustAgentUtil.showMissingPermissionDialog((Activity) getContext(), permission, true);
                    return;
                }

                if (smartLockSwitch.isChecked()) {
                    // Without a secure keyguard, the listener gets onCredentialRequested(0) and
                    // enableSmartLock is not called. The add-device card is shown either way.
                    if (!StateUpdater.isKeyguardSecure(getContext())) {
                        if (switchStateListener != null) {
                            switchStateListener.onCredentialRequested(0);
                        }
                    } else {
                        enableSmartLock();
                    }
                    addDeviceCard.setVisibility(View.VISIBLE);
                } else {
                    // Turning off disables the lists, which also stores the manager switch as
                    // false, then stops the agent and restores the saved setting before logging
                    // and reporting event 101.
                    addDeviceCard.setVisibility(View.GONE);
                    setListViewState(false);
                    setSettingsUnlockState(false);
                    String currentTime = DateFormat.format("HH:mm:ss", System.currentTimeMillis()).toString();
                    String smartLockState = "currentTime is " + currentTime + ", smart lock settings switch set false";
                    TrustAgentLog.info(TAG, "Radar 1004 with smartLockState is: " + smartLockState);
                    DataReporter.report(getContext(), 101, new ArrayMap<>());
                }
            }
        };

    /**
     * Matches the target against each bonded device's raw address or its SHA-256 hex, so a key
     * stored as a hash also matches its device. It returns false without BLUETOOTH_CONNECT or when
     * the bonded set is null, and the target must be non-null because equals is called on it.
     */
    private boolean isDeviceConnected(String targetDeviceAddress) {
        if (getContext().checkSelfPermission(
            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if (bondedDevices == null) {
            TrustAgentLog.warn(TAG, "bondedDevices is null");
            return false;
        }
        Iterator iter = bondedDevices.iterator();
        while (iter.hasNext()) {
            BluetoothDevice device = (BluetoothDevice) iter.next();
            String address = device.getAddress();
            if (targetDeviceAddress.equals(address) && BluetoothDeviceEx.isConnected(device)) {
                return true;
            }
            String addressSha256 = HashCalculator.sha256Hex(address);
            if (targetDeviceAddress.equals(addressSha256) && BluetoothDeviceEx.isConnected(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否存在任何一个安全设备和手机建立了蓝牙连接
     *
     * @return 判断结果
     */
    private boolean isAnyDeviceConnected() {
        // Stops at the first connected entry, so an empty unlock list gives false; each entry
        // rescans the whole bonded set.
        boolean isAnyConnected = false;
        Iterator<DeviceInfo> iter = unlockDeviceList.iterator();
        while (iter.hasNext()) {
            DeviceInfo deviceInfo = iter.next();
            String address = deviceInfo.getAddress();
            if (isDeviceConnected(address)) {
                isAnyConnected = true;
                break;
            }
        }
        TrustAgentLog.debug(TAG, "set isAnyConnected :" + isAnyConnected);
        return isAnyConnected;
    }

    // Behavior when click on a paired device that added the first time, popup to request unlock this device.
    private void showPairDialog(int position) {
        // The tablet build swaps in its own text. selectedDevice is assigned after the dialog is
        // shown, which is early enough because the OK runnable only runs on a later click.
        View contentView = View.inflate(getContext(), R.layout.dialog_content, null);
        TextView content = (HwTextView) contentView.findViewById(R.id.content_1);
        if (content != null && DisplayUtils.isTablet()) {
            content.setText(R.string.security_dialog_content_for_pad_1);
        }
        dialog = DialogUtils.showViewDialog(getContext(), R.string.security_dialog_title, contentView,
            R.string.ok, R.string.cancel, connectCheckRunnable, null, null, null);
        selectedDevice = pairedDeviceList.get(position);
    }

    /**
     * Positive action of the pair dialog. The device stays in the paired list here; it moves only
     * when onUnlockDialogConfirm runs with the connection still up.
     */
    private Runnable connectCheckRunnable = new Runnable() {
        @Override
        public void run() {
            currentAddress = null;
            if (selectedDevice != null) {
                currentAddress = selectedDevice.getAddress();
            }
            if (currentAddress != null && isDeviceConnected(currentAddress)) {
                if (switchStateListener != null) {
                    // Credential request 1 is the paired-device path, while the switch listener
                    // uses 0 when the keyguard is not secure.
                    switchStateListener.onCredentialRequested(1);
                }
            } else {
                Toast.makeText(getContext(), getResources().getText(R.string.disconnected),
                    Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Adds this view as a listener of the shared BroadcastManager before registering it, so
     * onReceive gets the adapter, connection, bond, shutdown and policy actions.
     */
    private void registerBluetoothReceiver() {
        TrustAgentLog.info(TAG, "registerReceiver");
        BroadcastManager instance = BroadcastManager.getInstance(getContext());
        instance.addListener(this);
        instance.register();
    }

    /**
     * onReceive has already matched the action; the check here keeps the method correct if it is
     * called from elsewhere.
     */
    private void handleShutdown(Intent intent) {
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            isShuttingDown = true;
        }
    }

    /**
     * Sends the user to the system Bluetooth settings in a new task, limited to the settings
     * package, then reports statistic 1 and event 102.
     */
    private void openBluetoothSettings() {
        Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.settings");
        getContext().startActivity(intent);
        new StatisticsReporter(getContext()).report(1);
        DataReporter.report(getContext(), 102, new ArrayMap<>());
    }

    /**
     * Called from onDetachedFromWindow as the counterpart of registerBluetoothReceiver.
     */
    private void unregisterBluetoothReceiver() {
        TrustAgentLog.info(TAG, "unregisterReceiver");
        BroadcastManager.getInstance(getContext()).unregister();
    }

    // Behavior when click on a unlock device that added, popup to request to remove this device.
    private void showRemoveDialog(int position) {
        // Positive action is removeDeviceRunnable, and the positive button is recoloured with the
        // delete colour when the dialog exposes it.
        dialog = DialogUtils.showMessageDialog(getContext(), R.string.unlock_device,
            getResources().getString(R.string.remove_dialog_content),
            R.string.remove, R.string.cancel, removeDeviceRunnable, null, null, null);
        selectedDevice = unlockDeviceList.get(position);
        Button delete = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (delete != null) {
            delete.setTextColor(getContext().getResources()
                .getColor(R.color.unlock_device_delete_textcolor, getContext().getTheme()));
        }
    }

    private Runnable removeDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            // selectedDevice is dropped from the in-memory list first; the stored entry is removed
            // further down, only after the permission and bonded-set checks pass.
            unlockDeviceList.remove(selectedDevice);

            // 移除以后添加到paired列表中
            if (getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices == null) {
                TrustAgentLog.warn(TAG, "mUnlockDialogPositiveRunnable pairedDevices is null");
                return;
            }
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                if (bluetoothDevice.getAddress().equals(selectedDevice.getAddress())) {
                    pairedDeviceList.add(selectedDevice);
                    break;
                }
            }

            // Deleting the stored entry is what makes the following refreshViewState rebuild both
            // lists without this device.
            getTrustAgentManager(getContext()).removeTrustAgent(selectedDevice.getAddress());

            // Removing the last unlock device stops the agent and restores the saved global
            // setting.
            if (unlockDeviceList.size() == 0) {
                setSettingsUnlockState(false);
            }
            // Refresh pairedList.
            refreshViewState();
            // refreshViewState has just recomputed hasUnlockDeviceConnected from the shortened list. If
            // no remaining unlock device is connected, the switch is turned off.
            if (!hasUnlockDeviceConnected) {
                smartLockSwitch.setChecked(false);
            }
        }
    };

    /**
     * 初次绑定成功后，将设备加入解锁列表.
     */
    public void onUnlockDialogConfirm() {
        // The connection is checked again because time may pass between the dialog's OK and this
        // call; a device that has dropped in between is not added.
        if (currentAddress != null && isDeviceConnected(currentAddress)) {
            pairedDeviceList.remove(selectedDevice);
            unlockDeviceList.add(selectedDevice);

            // Stored under the SHA-256 hex of currentAddress, with the device name.
            getTrustAgentManager(getContext()).addTrustAgent(currentAddress, selectedDevice.getName());

            setSettingsUnlockState(true);
            // The rebuild reloads the unlock list from the manager map, now including the entry
            // just stored.
            refreshViewState();
        }
    }

    /**
     * The policy check overrides the argument. Example: with "show_hnlock_first" at 0, enable
     * saves 0 and writes 1, a second enable keeps the saved 0, then disable writes 0 back. If the
     * setting is missing on enable, the saved value is left as it was.
     */
    private void updateDbTrustSettings(boolean isTrustAgentEnable) {
        // The check and the write of 1 happen on every enable call, while the read of the old
        // value happens only once until a disable.
        if (StateUpdater.isMscConfigOk() && StateUpdater.isPasswordQualitySet(getContext())) {
            isTrustAgentEnable = false;
        }
        if (isTrustAgentEnable) {
            if (!isHnLockFirstSaved) {
                try {
                    showHnLockFirst = Settings.Global.getInt(getContext().getContentResolver(), "show_hnlock_first");
                } catch (Settings.SettingNotFoundException e) {
                    TrustAgentLog.error(TAG, "updateDBTrustSettings SettingNotFoundException");
                }
                // Set even when the read failed, so a missing setting keeps the earlier
                // showHnLockFirst.
                isHnLockFirstSaved = true;
            }
            Settings.Global.putInt(getContext().getContentResolver(), "show_hnlock_first", 1);
        } else {
            Settings.Global.putInt(getContext().getContentResolver(), "show_hnlock_first", showHnLockFirst);
            isHnLockFirstSaved = false;
        }
        if (userId == UserHandle.USER_NULL) {
            // Loaded lazily only while still at the USER_NULL marker.
            userId = StateUpdater.getCurrentUserId(getContext());
        }
    }

    // Applies the policy override, stores the trust settings, and starts or stops the trust agent.
    private void setSettingsUnlockState(boolean isSettingsUnlockEnable) {
        // The policy check here repeats the one in updateDbTrustSettings, so the start or stop
        // below follows the same decision as the stored setting.
        if (StateUpdater.isMscConfigOk()
            && StateUpdater.isPasswordQualitySet(getContext())) {
            isSettingsUnlockEnable = false;
        }
        // Must run before updateTrustAgent, because it replaces the USER_NULL marker in userId
        // with the current user id that the calls below pass on.
        updateDbTrustSettings(isSettingsUnlockEnable);

        TrustAgentLog.info(TAG, "setSettingsUnlockState isUnlockEnable:" + isSettingsUnlockEnable);

        // Totally stop the service IF the setting is disabled.
        if (!isSettingsUnlockEnable) {
            TrustAgentLog.info(TAG, "Totally stop hntrustagent service");
            StateUpdater.updateTrustAgent(getContext(), false, userId);
        }
        if (isSettingsUnlockEnable) {
            StateUpdater.updateTrustAgent(getContext(), true, userId);
        }
    }

    // refresh paired device list
    private void setViewState(boolean isAdapterEnable) {
        // Returns before inflation has set the views. It records viewVisible and shows or hides
        // the paired section and the switch's enabled state from the adapter state.
        if (pairedTitle == null || pairedListView == null) {
            TrustAgentLog.debug(TAG, "mPairedTitle = " + pairedTitle + ", mPairedListView = " + pairedListView);
            return;
        }

        viewVisible = isAdapterEnable;
        if (isAdapterEnable) {
            // The paired title is shown only when there is something under it.
            if (pairedDeviceList.size() != 0) {
                pairedTitle.setVisibility(View.VISIBLE);
            }
            pairedListView.setVisibility(View.VISIBLE);
            // Policy keeps the switch disabled even with Bluetooth on.
            if (StateUpdater.isMscConfigOk()
                && StateUpdater.isPasswordQualitySet(getContext())) {
                smartLockSwitch.setEnabled(false);
            } else {
                smartLockSwitch.setEnabled(true);
            }
        } else {
            smartLockSwitch.setEnabled(false);
            pairedTitle.setVisibility(View.GONE);
            pairedListView.setVisibility(View.GONE);
        }
    }

    /**
     * specific ctrl when enable this smart lock
     */
    public void enableSmartLock() {
        // Enables the lists first, which also stores the manager switch as on, before deciding
        // whether the agent can start.
        setListViewState(true);
        // hasUnlockDeviceConnected comes from the last loadDevices. The agent starts only if at least
        // one unlock device existed and was connected then; otherwise the tip toast is shown.
        if (unlockDeviceList.size() != 0 && hasUnlockDeviceConnected) {
            setSettingsUnlockState(true);
        } else {
            Toast.makeText(getContext(), getResources().getText(R.string.magic_switch_enable_tips),
                    Toast.LENGTH_LONG).show();
        }
        // Event 100 is reported whether or not the agent started.
        DataReporter.report(getContext(), 100, new ArrayMap<>());
    }

    /**
     * Only completed bonds trigger a rebuild; other bond states are ignored.
     */
    private void handleBondStateChanged(Intent intent) {
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        if (state == BluetoothDevice.BOND_BONDED) {
            refreshViewState();
        }
    }

    private void handleConnectionStateChanged(Intent intent) {
        // At most one redraw is pending, so a burst of connection events redraws once, 1500 ms
        // after the first event.
        if (!refreshHandler.hasMessages(10001)) {
            refreshHandler.sendEmptyMessageDelayed(10001, 1500);
        }

        // A missing extra reads as disconnected.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
        String connectionState = null;
        switch (state) {
            case BluetoothAdapter.STATE_CONNECTING:
                connectionState = "STATE_CONNECTING";
                break;
            case BluetoothAdapter.STATE_CONNECTED:
                connectionState = "STATE_CONNECTED";
                // Starts the agent only when a device in the unlock list is connected; the
                // disconnected branch below only restores the setting.
                if (isAnyDeviceConnected()) {
                    setSettingsUnlockState(true);
                }
                break;
            case BluetoothAdapter.STATE_DISCONNECTING:
                connectionState = "STATE_DISCONNECTING";
                break;
            case BluetoothAdapter.STATE_DISCONNECTED:
                connectionState = "STATE_DISCONNECTED";
                if (!isAnyDeviceConnected()) {
                    disableSettingsUnlock();
                }
                break;
            default:
                // Unknown states return before logging, but the redraw above is already queued.
                return;
        }
        TrustAgentLog.debug(TAG, connectionState);
    }

    /**
     * Restores show_hnlock_first only; unlike setSettingsUnlockState(false), it does not stop the
     * agent.
     */
    private void disableSettingsUnlock() {
        updateDbTrustSettings(false);
    }

    /**
     * Ignored after shutdown. For STATE_ON and STATE_OFF it updates the paired section, and every
     * other state still rebinds both lists.
     */
    private void handleAdapterStateChanged(Intent intent) {
        if (isShuttingDown) {
            return;
        }
        // The default 0 matches neither case, so only the rebind runs.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                setViewState(true);
                break;
            case BluetoothAdapter.STATE_OFF:
                setViewState(false);
                if (!isAnyDeviceConnected()) {
                    disableSettingsUnlock();
                }
                break;
        }
        unlockAdapter.notifyDataSetChanged();
        pairedAdapter.notifyDataSetChanged();
    }

    /**
     * bluetooth event receiver when adapter state changed or profile connection state changed and update the
     * bluetooth info.
     *
     * @param context: the specific context
     * @param intent:  bluetooth intent to judge different cases
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Hands each action to its handler; an unmatched action is only logged.
        String action = intent.getAction();
        TrustAgentLog.info(TAG, "action: " + action);
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            handleAdapterStateChanged(intent);
        } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            handleConnectionStateChanged(intent);
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            handleBondStateChanged(intent);
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            handleShutdown(intent);
        } else if (DevicePolicyManagerEx.getActionDpmStateChanged().equals(action)) {
            handleDevicePolicyChanged(context);
        } else {
            TrustAgentLog.debug(TAG, "didReceivedNotification no match action");
        }
    }

    /**
     * Acts only when the MSC config check passes. When password quality is also set, unchecking
     * the switch runs switchListener's off path, and then the rebuild applies the policy to the
     * switch and lists.
     */
    private void handleDevicePolicyChanged(Context context) {
        if (StateUpdater.isMscConfigOk()) {
            if (StateUpdater.isPasswordQualitySet(context)) {
                TrustAgentLog.warn(TAG, "receive devicePolicy state changed broadcastReceiver");
                smartLockSwitch.setChecked(false);
            }
            refreshViewState();
        }
    }

    /**
     * Static synchronized, so calls lock on the class while fetching the manager singleton.
     */
    public static synchronized TrustAgentManager getTrustAgentManager(Context context) {
        return TrustAgentManager.getInstance(context);
    }

    /**
     * Fills both lists, which refreshViewState has just cleared, and sets
     * hasUnlockDeviceConnected. A stored entry whose key matches no bonded device is deleted from
     * the manager only while the adapter is on. With the adapter off, every entry is kept and
     * listed.
     */
    private void loadDevices(BluetoothAdapter adapter, Set<BluetoothDevice> pairedDevices) {
        Map trustAgentMap = getTrustAgentManager(getContext()).getTrustAgentMap();
        Iterator iter = trustAgentMap.entrySet().iterator();
        while (iter.hasNext() ) {
            Map.Entry entry = (Map.Entry) iter.next();
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setName((String) entry.getValue());
            deviceInfo.setAddress((String) entry.getKey());
            if (adapter.isEnabled() && !isBondedDevice((String) entry.getKey())) {
                getTrustAgentManager(getContext()).removeTrustAgent((String) entry.getKey());
            } else {
                if (isDeviceConnected((String) entry.getKey())) {
                    hasUnlockDeviceConnected = true;
                }
                unlockDeviceList.add(deviceInfo);
            }
            // Hidden for every entry, including deleted ones; refreshViewState sets the final tip
            // visibility after this returns.
            noUnlockTip.setVisibility(View.GONE);
        }
        Iterator pairedIter = pairedDevices.iterator();
        while (pairedIter.hasNext()) {
            BluetoothDevice device = (BluetoothDevice) pairedIter.next();
            DeviceInfo deviceInfo = new DeviceInfo();
            // 跳过手机类设备
            if (device.getBluetoothClass() == null
                || device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE) {
                continue;
            }

            // 跳过已添加为解锁设备的设备
            if (getTrustAgentManager(getContext()).isTrustAgentAdded(device.getAddress())) {
                continue;
            }
            deviceInfo.setName(device.getName());
            deviceInfo.setAddress(device.getAddress());
            pairedDeviceList.add(deviceInfo);
            pairedTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same raw-or-SHA-256 match as isDeviceConnected without the connection test. It returns false
     * without permission or with a null bonded set, and the target must be non-null.
     */
    private boolean isBondedDevice(String targetDeviceAddress) {
        if (getContext().checkSelfPermission(
            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices == null) {
            TrustAgentLog.warn(TAG, "isBondDevice pairedDevices is null");
            return false;
        }
        Iterator iter = pairedDevices.iterator();
        while (iter.hasNext()){
            BluetoothDevice device = (BluetoothDevice) iter.next();
            String address = device.getAddress();
            if (targetDeviceAddress.equals(address)) {
                return true;
            }
            String addressSha256 = HashCalculator.sha256Hex(address);
            if (targetDeviceAddress.equals(addressSha256)) {
                return true;
            }
        }
        return false;
    }

    // fired when create view
    private void initViews() {
        // Each list object is shared with its adapter, so the later clear, add and
        // notifyDataSetChanged calls are what update the screen. Unlock rows open the remove
        // dialog, paired rows open the pair dialog, and the card opens Bluetooth settings.
        unlockDeviceList = new ArrayList<DeviceInfo>();
        unlockListView = findViewById(R.id.unlock_list);
        unlockAdapter = new DeviceListAdapter(getContext(), unlockDeviceList);
        unlockListView.setAdapter(unlockAdapter);
        unlockListView.setLayoutManager(new LinearLayoutManager(getContext()));
        unlockAdapter.setOnItemClickListener(new DeviceListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // 点击解锁设备列表，删除该设备
                showRemoveDialog(position);
            }
        });
        pairedDeviceList = new ArrayList<DeviceInfo>();
        pairedListView = findViewById(R.id.paired_list);
        pairedAdapter = new DeviceListAdapter(getContext(), pairedDeviceList);
        pairedListView.setAdapter(pairedAdapter);
        pairedListView.setLayoutManager(new LinearLayoutManager(getContext()));
        pairedAdapter.setOnItemClickListener(new DeviceListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // 点击配对设备列表，弹窗确认添加该设备
                showPairDialog(position);
            }
        });

        smartLockSwitch = findViewById(R.id.smart_lock_switch);
        // Sets userId during inflation, so the USER_NULL marker only matters for calls made
        // before this runs.
        userId = StateUpdater.getCurrentUserId(getContext());
        deviceList = findViewById(R.id.device_list);
        noUnlockTip = findViewById(R.id.no_unlock_tip);
        unlockTitle = findViewById(R.id.unlock_device_title);
        pairedTitle = findViewById(R.id.paired_device_title);
        unlockTitle.setText(R.string.unlock_devices);
        pairedTitle.setText(R.string.paired_device);

        addDeviceCard = findViewById(R.id.card_add_device);
        addDeviceCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openBluetoothSettings();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        // Registration is tied to attach and detach, so broadcasts are handled only while the view
        // is in a window.
        super.onAttachedToWindow();
        // register receiver for profile and adapter.
        registerBluetoothReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterBluetoothReceiver();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Rebinds both lists whenever window focus changes in either direction.
        unlockAdapter.notifyDataSetChanged();
        pairedAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Each return to visible rebuilds from stored and bonded state, so changes made elsewhere
        // show up.
        if (visibility == View.VISIBLE) {
            refreshViewState();
        }
    }

    /**
     * refresh the info when call this view.
     */
    public void refreshViewState() {
        // The switch is checked only when policy does not block, the keyguard is secure and the
        // manager switch is on; the add card follows the same value.
        boolean smartLockSwitchEnable = false;
        boolean switchVisibility = false;

        if (!StateUpdater.isMscConfigOk()
            || !StateUpdater.isPasswordQualitySet(getContext())) {
            if (StateUpdater.isKeyguardSecure(getContext())) {
                smartLockSwitchEnable = getTrustAgentManager(getContext()).isTrustAgentSwitchOn();
                switchVisibility = smartLockSwitchEnable;
            }
        }

        smartLockSwitch.setChecked(smartLockSwitchEnable);
        addDeviceCard.setVisibility(switchVisibility ? View.VISIBLE : View.GONE);
        // Attached after the first setChecked, so the initial state does not run the listener; on
        // later refreshes it is already attached.
        smartLockSwitch.setOnCheckedChangeListener(switchListener);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter state decides whether the paired section and the switch are usable.
        setViewState(bluetoothAdapter.isEnabled());

        // Cleared before the permission check, so without permission both lists show empty and
        // hasUnlockDeviceConnected stays false.
        unlockDeviceList.clear();
        pairedDeviceList.clear();
        hasUnlockDeviceConnected = false;

        if (getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices == null) {
            TrustAgentLog.warn(TAG, "refreshViewState pairedDevices is null");
            return;
        }
        // pairedDeviceList was just cleared, so this hides the title; loadDevices shows it again
        // when it adds a paired device.
        noUnlockTip.setVisibility(View.VISIBLE);
        if (viewVisible && pairedDeviceList.size() != 0) {
            pairedTitle.setVisibility(View.VISIBLE);
        } else {
            pairedTitle.setVisibility(View.GONE);
        }
        loadDevices(bluetoothAdapter, pairedDevices);
        unlockAdapter.notifyDataSetChanged();
        pairedAdapter.notifyDataSetChanged();
        // Reapplies the list state from the switch, which also stores it through
        // setTrustAgentSwitch.
        setListViewState(smartLockSwitch.isChecked());
        // Final word on the tip: it shows only when no unlock device is left after loadDevices.
        noUnlockTip.setVisibility(unlockDeviceList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * setListViewState
     *
     * @param enable: whether enable the list view
     */
    public void setListViewState(boolean enable) {
        // Policy forces the list state off. For example, enable true under policy notifies false,
        // dims both lists to 0.5 and stores false, while the device list stays visible.
        boolean isListEnable = enable;
        if (StateUpdater.isMscConfigOk()
            && StateUpdater.isPasswordQualitySet(getContext())) {
            isListEnable = false;
            TrustAgentLog.warn(TAG, "set list view state disable");
        }
        if (unlockListView == null || pairedListView == null ||
            getTrustAgentManager(getContext()) == null) {
            TrustAgentLog.warn(TAG, "setListViewState," +
                unlockListView + " mUnlockListView, " +
                "mPairedListView = " + pairedListView + ", PreferenceManager = " +
                getTrustAgentManager(getContext()) + "enable = " + isListEnable);
            return;
        }
        if (switchStateListener != null) {
            // The listener hears the policy-adjusted value, not the requested one.
            switchStateListener.onSwitchChanged(isListEnable);
        }

        unlockListView.setEnabled(isListEnable);
        unlockListView.setAlpha(isListEnable ? 1.0f : 0.5f);
        pairedListView.setEnabled(isListEnable);
        pairedListView.setAlpha(isListEnable ? 1.0f : 0.5f);
        // device list visibility follows the requested state
        deviceList.setVisibility(enable ? View.VISIBLE : View.GONE);
        getTrustAgentManager(getContext()).setTrustAgentSwitch(isListEnable);
    }

    /**
     * Used by the switch listener, the pair dialog and setListViewState; when it is null, those
     * notifications are skipped.
     */
    public void setSwitchStateListener(TrustAgentListener listener) {
        this.switchStateListener = listener;
    }
}
