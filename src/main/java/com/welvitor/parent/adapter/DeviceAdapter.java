/*
 * Shows the observer's devices as colored cards in a RecyclerView and handles their two actions.
 * Tapping a card shows a notice for a pending device, or asks MainActivity to select a real one.
 * The delete button opens a confirmation dialog. Its OK removes a pending device from the stored
 * pending set by name, or unregisters a real one through SubjectUnregister by id, then drops it
 * from the list. Each choice also sends an AnalyticsEvent to the registered Callback. The list
 * passed in is kept by reference, so adding, removing and clearing also change the caller's list.
 */
package com.welvitor.parent.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.R;
import com.welvitor.parent.api.SubjectUnregister;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.parent.view.MainActivity;
import com.welvitor.shared.event.AnalyticsEvent;

import java.util.HashSet;
import java.util.List;

/**
 * DeviceAdapter is a RecyclerView adapter implementation that contains devices.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    private Context context;
    /**
     * Cards cycle through these four colors by position.
     */
    private String[] cardColors = new String[] {"#64B5F6", "#90CAF9", "#BBDEFB", "#E3F2FD"};
    private List<DeviceItem> devices;

    public DeviceAdapter(Context context, List<DeviceItem> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        return devices != null ? devices.size() : 0;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    public void addDevice(int position, DeviceItem item) {
        devices.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder deviceViewHolder, int i) {
        bindDevice(deviceViewHolder, i);
    }

    public void bindDevice(DeviceViewHolder holder, final int position) {
        final DeviceItem device = devices.get(position);
        // The color index is the position modulo the array length. For example, position 5 gives 5
        // % 4 = 1 and the second color, so the pattern repeats every four rows.
        holder.cardView.setCardBackgroundColor(Color.parseColor(cardColors[position % cardColors.length]));
        holder.titleView.setText(device.getName());
        // INVISIBLE rather than GONE keeps the icon's space, so the layout is the same for pending
        // and real devices.
        holder.pendingIcon.setVisibility(device.isPending() ? View.VISIBLE : View.INVISIBLE);
        // A new listener is set on every bind and replaces the one from the recycled row, so the
        // click acts on the device captured for this bind.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.delete_confirmation)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ObserverSettings settings = ServiceLocator.get(ObserverSettings.class);
                                // A pending device is only a name in local settings, so removing
                                // one edits the stored set. A real device is unregistered with the
                                // observer token and the device id.
                                if (device.isPending()) {
                                    ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("remove_pending_device_request"));
                                    // The set is changed and then written back with set, so the
                                    // settings store holds the removal.
                                    HashSet<String> pending = settings.pendingDevices.get();
                                    pending.remove(device.getName());
                                    settings.pendingDevices.set(pending);
                                } else {
                                    ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("remove_real_device_request"));
                                    // The list entry is dropped right after this call, without
                                    // using any result from it.
                                    new SubjectUnregister().unregisterSubject(context, settings.observerToken.get(), device.getId());
                                }

                                // The bound position may be stale after earlier removals.
                                int index = devices.indexOf(device);
                                // A negative index means the device is already gone from the list,
                                // so nothing is removed or notified.
                                if (index >= 0) {
                                    removeDevice(index);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog; settings and the list stay as
                                // they were.
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (device.isPending()) {
                    ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("pending_device_chosen"));
                    Toast.makeText(context, context.getString(R.string.pending_device_info), Toast.LENGTH_LONG).show();
                } else {
                    // The analytics event is sent first, then the context is cast to MainActivity.
                    // Any other context type makes that cast throw when a real device is tapped.
                    ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("real_device_chosen"));
                    ((MainActivity) context).selectDevice(device.getId());
                }
            }
        });
    }

    public DeviceViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_item, viewGroup, false);
        DeviceViewHolder viewHolder = new DeviceViewHolder(v);

        return viewHolder;
    }

    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    public void removeDevice(int position) {
        // remove(int) removes by index, so position must be valid for the current list.
        // notifyItemRemoved lets the RecyclerView animate just that row.
        devices.remove(position);
        notifyItemRemoved(position);
    }

    protected class DeviceViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private TextView titleView;
        private View itemView;
        private View deleteButton;
        private View pendingIcon;

        public DeviceViewHolder(View view) {
            super(view);
            itemView = view;
            cardView = (CardView)view.findViewById(R.id.card_view);
            titleView = (TextView)view.findViewById(R.id.title);
            deleteButton = view.findViewById(R.id.btn_delete);
            pendingIcon = view.findViewById(R.id.img_pending);
        }
    }
}
