/*
 * Shows a device's report events in a RecyclerView with time and description, filtered by that
 * device's stored FilterSettings. It keeps two lists. allEvents is the caller's list, held by
 * reference, and filteredEvents is what is displayed. addEvent and clearEvents change both. The
 * Filter from getFilter rebuilds filteredEvents from allEvents using the settings looked up for
 * deviceId. Rows are bound only from filteredEvents, so changed settings take effect once a filter
 * run publishes.
 */
package com.welvitor.parent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.R;
import com.welvitor.parent.settings.FilterSettingsStore;
import com.welvitor.shared.events.FilterSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * EventAdapter is a RecyclerView adapter implementation that contains events.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> implements Filterable {

    /**
     * Times render as 24-hour clock time followed by day/month/year, using the default locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy", Locale.getDefault());

    private Context context;
    private List<EventItem> filteredEvents;
    private List<EventItem> allEvents;
    private String deviceId;

    public EventAdapter(Context context, String deviceId, List<EventItem> events) {
        this.context = context;
        this.allEvents = events;
        // The displayed list starts as a full copy, so every event is shown until a filter run
        // publishes.
        this.filteredEvents = new ArrayList<>(events);
        this.deviceId = deviceId;
    }

    @Override
    public int getItemCount() {
        return filteredEvents != null ? filteredEvents.size() : 0;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    public void addEvent(int position, EventItem item) {
        // The same index is used in both lists. allEvents is changed under its lock because a
        // filter run may be iterating it on another thread.
        filteredEvents.add(position, item);
        synchronized (allEvents) {
            allEvents.add(position, item);
        }
        notifyItemInserted(position);
    }

    @Override
    public void onBindViewHolder(EventViewHolder eventViewHolder, int i) {
        bindEvent(eventViewHolder, i);
    }

    public void bindEvent(EventViewHolder holder, final int position) {
        final EventItem event = filteredEvents.get(position);
        // The timestamp is read as milliseconds since the epoch, which is what Date expects.
        holder.timeView.setText(dateFormat.format(new Date(event.getTimestamp())));
        holder.titleView.setText(event.getDescription(context));
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                event.onItemClick();
            }
        });
    }

    public EventViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.event_item, viewGroup, false);
        EventViewHolder viewHolder = new EventViewHolder(v);

        return viewHolder;
    }

    public void clearEvents() {
        // filteredEvents is cleared without the lock because only the main thread reads or
        // replaces it.
        filteredEvents.clear();
        synchronized (allEvents) {
            allEvents.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            // The constraint argument is not used. Which events pass depends only on the
            // FilterSettings stored for this adapter's deviceId, checked per event through
            // EventItem.matches.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Android runs performFiltering off the main thread, while publishResults runs on
                // it; allEvents is read here, and changed on the main thread, under its own lock.
                FilterSettings filterSettings = ServiceLocator.get(FilterSettingsStore.class).getFilterSettings(deviceId);
                List<EventItem> filteredList = new ArrayList<>();
                synchronized (allEvents) {
                    for (EventItem event : allEvents) {
                        if (event.matches(filterSettings)) {
                            filteredList.add(event);
                        }
                    }
                }

                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering always stores an ArrayList of EventItem
                // in values. The displayed list is replaced whole and every row is rebound.
                filteredEvents = (List<EventItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView timeView;
        TextView titleView;

        public EventViewHolder(View view) {
            super(view);
            itemView = view;
            timeView = (TextView)view.findViewById(R.id.txt_time);
            titleView = (TextView)view.findViewById(R.id.txt_title);
        }
    }
}
