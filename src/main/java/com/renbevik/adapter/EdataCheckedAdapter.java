package com.renbevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbevik.activity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdataCheckedAdapter extends BaseAdapter {

	private JSONArray jsonArr;
	private Context ctx;
	private int resourceId;

	public EdataCheckedAdapter(JSONArray jsonArr, Context ctx, int resourceId) {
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
		long id = -1;
		try {
			// getInt fails when "id" is absent or not numeric, which leaves id at -1.
			id = ((JSONObject) getItem(position)).getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			// The row is filled from a parsed copy of the item, so the stored object is untouched.
			JSONObject edata = new JSONObject(getItem(position).toString());

			View view;
			
			ViewHolder viewHolder;

			if (convertView == null) {
				view = LayoutInflater.from(ctx)
						.inflate(resourceId, null);
				
				
				viewHolder = new ViewHolder();
				
				viewHolder.edataAddress = (TextView) view
						.findViewById(R.id.edata_address);
				viewHolder.edataName = (TextView) view
						.findViewById(R.id.edata_name);
				viewHolder.edataMobile = (TextView) view
						.findViewById(R.id.edata_mobile);
				viewHolder.edataDate =  (TextView) view
						.findViewById(R.id.edata_date);
				
				
				// The else branch casts this tag back, so convertView must come from this
				// adapter's own rows.
				view.setTag(viewHolder);
				
			} else{
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}

			// get throws JSONException when any of the four keys is missing, which skips the rest
			// of the filling.
			viewHolder.edataName.setText(edata.get("surname").toString());
			// comma-separated phone numbers, one per line
			String[] mobileArr = edata.get("telephone").toString().split(",");
			String mobile = "";
			// For "123,456" the loop builds "123\n456\n", so the text always ends with a newline.
			for (String item : mobileArr) {
				mobile +=item+"\n";
			}
			viewHolder.edataMobile.setText(mobile);
			viewHolder.edataAddress.setText(edata.get("address").toString());
			// The fixed label prefix is joined with the raw value through string concatenation.
			viewHolder.edataDate.setText("查看日期："+edata.get("create_time"));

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
	
	class ViewHolder {
		 TextView  edataAddress;
		 TextView  edataName;
		 TextView  edataMobile;
		 TextView  edataDate;
	}

}
