/*
 * Shows a list of app usage rows in a RecyclerView, each with the app name and its usage time
 * formatted by DurationFormatter. Items live in a private copy of the list given to the
 * constructor. addItem and clearItems change that copy and notify the view, and binding reads it
 * by position.
 */
package com.welvitor.parent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradaria.infra.time.DurationFormatter;
import com.welvitor.parent.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * App usage adapter class.
 */
public class AppUsageAdapter extends RecyclerView.Adapter<AppUsageAdapter.AppUsageViewHolder> {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy", Locale.getDefault());

    private Context context;
    private List<AppUsageItem> items;
    private String label;

    public AppUsageAdapter(Context context, String label, List<AppUsageItem> items) {
        this.context = context;
        // Copying means later changes to the caller's list do not reach the adapter; only addItem
        // and clearItems change what is shown.
        this.items = new ArrayList<>(items);
        this.label = label;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public AppUsageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    public void addItem(int position, AppUsageItem item) {
        // position must lie between 0 and the current size, or the list insert throws before the
        // view is notified.
        items.add(position, item);

        notifyItemInserted(position);
    }

    @Override
    public void onBindViewHolder(AppUsageViewHolder holder, int i) {
        bindItem(holder, i);
    }

    public void bindItem(AppUsageViewHolder holder, final int position) {
        final AppUsageItem item = items.get(position);

        holder.nameView.setText(item.getAppName());
        holder.timeView.setText(DurationFormatter.formatDuration(item.getUsageTime()));
    }

    public AppUsageViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_usage_item, viewGroup, false);
        AppUsageViewHolder viewHolder = new AppUsageViewHolder(v);

        return viewHolder;
    }

    public void clearItems() {
        items.clear();
        // A clear has no single position to report, so the whole data set is marked changed and
        // every visible row is rebound.
        notifyDataSetChanged();
    }

    public class AppUsageViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        ImageView iconView;
        TextView nameView;
        TextView timeView;

        public AppUsageViewHolder(View view) {
            super(view);
            itemView = view;
            // Views are looked up once per holder, so each bind only sets text.
            iconView = (ImageView)view.findViewById(R.id.app_icon);
            nameView = (TextView)view.findViewById(R.id.txt_app_name);
            timeView = (TextView)view.findViewById(R.id.txt_time);
        }
    }
}
