package app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.hihonor.android.app.admin.DevicePolicyManagerEx;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the Bluetooth, shutdown and device-policy broadcasts that the trust list follows and
 * hands each to its listeners.
 */
public class BroadcastManager {
    private static final String TAG = "BroadcastManager";
    private static BroadcastManager instance = null;
    private final Context context;
    private final List<ReceiverListener> listeners = new ArrayList<>();
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (intent == null) {
                return;
            }
            for (ReceiverListener listener : new ArrayList<>(listeners)) {
                listener.onReceive(receiverContext, intent);
            }
        }
    };

    /**
     * Hears each broadcast the manager receives.
     */
    public interface ReceiverListener {
        void onReceive(Context context, Intent intent);
    }

    private BroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized BroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addListener(ReceiverListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(DevicePolicyManagerEx.getActionDpmStateChanged());
        // The system sends these broadcasts, so the receiver is exported.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        registered = true;
        TrustAgentLog.info(TAG, "registered");
    }

    /**
     * Stops receiving and drops the listeners, which add themselves again when they next register.
     */
    public void unregister() {
        listeners.clear();
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
