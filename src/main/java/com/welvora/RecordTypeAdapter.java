/*
 * Feeds the popup list. getCount comes from the groups list, while each row's icon and label come
 * from the parallel arrays, so keys and values need at least as many entries as groups.
 */
package com.welvora;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the call record type popup: row i shows icon keys[i] and label values[i].
 */
public class RecordTypeAdapter extends BaseAdapter {
	private Context m_context;
	private ArrayList<HashMap<Integer, String>> m_groups;
	private int[] m_keys;
	private String[] m_values;

	public RecordTypeAdapter(Context context, ArrayList<HashMap<Integer, String>> groups, int[] keys, String[] values) {
		m_context = context;
		m_groups = groups;
		m_keys = keys;
		m_values = values;
	}

	@Override
	public int getCount() {
		return m_groups.size();
	}

	@Override
	public Object getItem(int position) {
		return m_groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its inflated layout and only has its icon and text overwritten
		// below.
		if (convertView == null) {
			convertView = LayoutInflater.from(m_context).inflate(R.layout.list_item_record_type, null, false);
		}
		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.showImage);
		TextView tvName = (TextView) convertView.findViewById(R.id.groupItem);
		// keys holds drawable resource ids; a position past the end of either array throws.
		ivIcon.setImageResource(m_keys[position]);
		tvName.setText(m_values[position]);
		return convertView;
	}
}
