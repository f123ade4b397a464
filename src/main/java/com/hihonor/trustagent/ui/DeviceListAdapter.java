/*
 * Binds a list of stored Bluetooth devices into card rows that show each device's name and a
 * connected or disconnected label. Connection is found by scanning the adapter's bonded devices
 * and matching the stored id against either the raw address or its SHA-256 hex form. A row's text
 * is enabled when the device is connected or is already added as a trust agent. Taps go through
 * the view holder to an optional listener, which receives the row's current adapter position.
 */
package com.hihonor.trustagent.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.android.bluetooth.BluetoothDeviceEx;
import com.hihonor.trustagent.R;
import com.hihonor.uikit.hwrecyclerview.card.adapter.HnAbsCardAdapter;
import com.hihonor.uikit.hwtextview.widget.HwTextView;

import app.util.DeviceInfo;
import app.util.HashCalculator;
import app.util.TrustAgentLog;
import app.util.TrustAgentManager;

import java.util.List;
import java.util.Set;

public class DeviceListAdapter extends HnAbsCardAdapter<DeviceListAdapter.DeviceViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The list passed to the constructor is kept as is, not copied, so every count and bind reads
     * its current contents.
     */
    private List<DeviceInfo> mDevices;
    /**
     * Stays null until setOnItemClickListener is called, and taps before that do nothing.
     */
    private OnItemClickListener mItemClickListener = null;

    public DeviceListAdapter(Context context, List<DeviceInfo> devices) {
        this.mContext = context;
        this.mDevices = devices;
        this.mInflater = LayoutInflater.from(this.mContext);
    }

    @Override
    public int getItemCount() {
        return this.mDevices.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id follows the slot rather than the device when the list
        // changes.
        return position;
    }

    private String getStateText(boolean isConnected) {
        return this.mContext.getResources().getString(isConnected ? R.string.connected : R.string.disconnected);
    }

    /**
     * Returns true only for a bonded device that is also currently connected and whose address
     * equals id or hashes to it. A bonded but disconnected device with a matching address gives
     * false.
     */
    private boolean isDeviceConnected(String id) {
        // Any result but PERMISSION_GRANTED is treated as not connected.
        if (this.mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            if (bondedDevices == null) {
                TrustAgentLog.info("DeviceListAdapter", "bondedDevices is null");
                return false;
            } else {
                for (BluetoothDevice device : bondedDevices) {
                    String deviceId = device.getAddress();
                    if (BluetoothDeviceEx.isConnected(device)) {
                        if (id.equals(deviceId)) {
                            return true;
                        }
                        // Stored ids may also be the hashed form of the address
                        if (id.equals(HashCalculator.sha256Hex(deviceId))) {
                            return true;
                        }
                    }
                }

                return false;
            }
        }
    }

    /**
     * A row is enabled when its address is in the trust-agent store or, with Bluetooth on, the
     * device is connected. With Bluetooth off only the store decides, and a negative position logs
     * a warning and gives false.
     */
    public boolean isItemEnabled(int position) {
        if (position <= this.mDevices.size() && position >= 0) {
            DeviceInfo info = this.mDevices.get(position);
            // When the adapter is off the bonded set is never read and isConnected stays false.
            boolean btEnable = BluetoothAdapter.getDefaultAdapter().isEnabled();
            boolean isConnected = false;
            if (btEnable) {
                isConnected = this.isDeviceConnected(info.getAddress());
            }

            return TrustAgentManager.getInstance(this.mContext).isTrustAgentAdded(info.getAddress()) || isConnected;
        } else {
            TrustAgentLog.warn("DeviceListAdapter", "isEnabled index is illegal and position = " + position);
            return false;
        }
    }

    @Override
    public void onBindViewHolder(DeviceListAdapter.DeviceViewHolder holder, int position) {
        if (position > this.mDevices.size() || position < 0) {
            TrustAgentLog.warn("DeviceListAdapter", "getView index is illegal and position = " + position);
        }
        DeviceInfo info = this.mDevices.get(position);
        holder.nameView.setText(info.getName());
        boolean isConnected = false;
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            isConnected = this.isDeviceConnected(info.getAddress());
        }

        holder.stateView.setText(this.getStateText(isConnected));
        boolean itemEnabled = this.isItemEnabled(position);
        holder.stateView.setEnabled(itemEnabled);
        holder.nameView.setEnabled(itemEnabled);
        // The card adapter gets the holder only after the text and enabled state are set.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public DeviceListAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.mInflater.inflate(R.layout.activity_sendmessage_item, parent, false);
        return new DeviceListAdapter.DeviceViewHolder(view);
    }

    @Override
    public int getGroupId(int position) {
        // Every row reports the same group, so all rows fall into one group.
        return 1;
    }

    @Override
    public int getDividerPaddingStart(int position) {
        return -1;
    }

    @Override
    public int getDividerPaddingEnd(int position) {
        return -1;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final HwTextView nameView;
        private final HwTextView stateView;

        public DeviceViewHolder(View view) {
            super(view);
            // The listener field is read at click time, so a listener set after the holders exist
            // still receives taps.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DeviceListAdapter.this.mItemClickListener != null) {
                        int position = DeviceViewHolder.this.getAdapterPosition();
                        // getAdapterPosition returns NO_POSITION (-1) when the holder is no longer
                        // bound, for example during removal, and such taps are logged and dropped.
                        if (position < 0) {
                            TrustAgentLog.warn("DeviceListAdapter", "error position:" + position);
                            return;
                        }

                        DeviceListAdapter.this.mItemClickListener.onItemClick(position);
                    }

                }
            });
            this.nameView = view.findViewById(R.id.item_name);
            this.stateView = view.findViewById(R.id.connect_state);
        }
    }
}
