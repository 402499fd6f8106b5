/*
 * Supplies list rows from a JSON array of objects. Each row shows the object's "address" text with
 * a fixed image and a bordered background. The adapter keeps the array passed in by reference, so
 * the caller and addNewItems share it, and getCount, getItem and getItemId all read it by
 * position. getView inflates the row layout only when no recycled view is given, and keeps the
 * row's child views in a ViewHolder tag for reuse.
 */
package com.renbevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbevik.activity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdataArrayAdapter extends BaseAdapter {

	private JSONArray jsonArr;
	private Context ctx;
	private int resourceId;

	public EdataArrayAdapter(JSONArray jsonArr, Context ctx, int resourceId) {
		this.jsonArr = jsonArr;
		this.ctx = ctx;
		this.resourceId = resourceId;
	}

	@Override
	public int getCount() {
		return jsonArr.length();
	}

	@Override
	public Object getItem(int position) {
		return jsonArr.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// Stays -1 when the item has no "id" or its value is not an int.
		long id = -1;
		try {
			id = ((JSONObject) getItem(position)).getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			// Reads come from a freshly parsed copy of the stored object, not from the object
			// itself.
			JSONObject edata = new JSONObject(getItem(position).toString());

			View view;
			
			ViewHolder viewHolder;

			if (convertView == null) {
				view = LayoutInflater.from(ctx)
						.inflate(resourceId, null);
				
				viewHolder = new ViewHolder();
				viewHolder.edataAddress = (TextView) view
						.findViewById(R.id.edata_address);
				viewHolder.edataImage = (ImageView) view
						.findViewById(R.id.edata_image);
				// The else branch casts this tag back, so a recycled convertView must be a row
				// this adapter built.
				view.setTag(viewHolder);
				
			} else{
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.edataAddress.setText(edata.get("address").toString());
			viewHolder.edataImage.setImageResource(R.drawable.no1);
			view.setBackgroundResource(R.drawable.border);
			

			return view;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Appends at the end, so the new object becomes position getCount()-1.
	 */
	public void addNewItems(JSONObject jo) {
		jsonArr.put(jo);
	}
	
	/**
	 * Holds the child views found once per inflated row, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		 TextView  edataAddress;
		 ImageView edataImage;
	}

}
