/*
 * Turns each ScheduleList into one list row by inflating the layout id given to the constructor
 * and writing the item's day and date into its txtDay and txtDate views.
 */
package com.prirelia.cngschedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// Fills one row layout (day, date) for each ScheduleList
public class CustomArrayAdapter extends ArrayAdapter<ScheduleList> {
	/**
	 * Layout id that is passed to super and also kept here, because getView inflates the layout
	 * itself.
	 */
	int resource;

	public CustomArrayAdapter(Context context, int resource, List<ScheduleList> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so only a null one is inflated. It is inflated
		// without attaching to parent, and the ListView adds it.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		ScheduleList item = getItem(position);
		((TextView) convertView.findViewById(R.id.txtDay)).setText(item.day);
		((TextView) convertView.findViewById(R.id.txtDate)).setText(item.date);
		return convertView;
	}
}
