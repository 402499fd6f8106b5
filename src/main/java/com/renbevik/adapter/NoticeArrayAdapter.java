package com.renbevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbevik.activity.R;
import com.renbevik.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeArrayAdapter extends BaseAdapter {

	private JSONArray noArr;
	private Context ctx;
	private int resourceId;

	public NoticeArrayAdapter(JSONArray noArr, Context ctx, int resourceId) {
		this.noArr = noArr;
		this.ctx = ctx;
		this.resourceId = resourceId;
	}

	@Override
	public int getCount() {
		return noArr.length();
	}

	@Override
	public Object getItem(int position) {
		return noArr.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		long id = -1;
		try {
			// -1 is returned when "id" is missing or not an int.
			id = ((JSONObject) getItem(position)).getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			// The row is filled from a parsed copy of the item.
			JSONObject notice = new JSONObject(getItem(position).toString());

			View view;
			
			ViewHolder viewHolder;

			if (convertView == null) {
				view = LayoutInflater.from(ctx)
						.inflate(resourceId, null);
				
				viewHolder = new ViewHolder();
				viewHolder.noticeImage = (ImageView) view
						.findViewById(R.id.notice_image);
				viewHolder.noticeName = (TextView) view
						.findViewById(R.id.notice_name);
				viewHolder.noticeDate =  (TextView) view
						.findViewById(R.id.notice_date);
				// The else branch casts this tag back, so a recycled view must be one of these
				// rows.
				view.setTag(viewHolder);
				
			} else{
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}

			// The URL is a fixed base plus "titlepics". optString yields an empty string when that
			// key is absent, which leaves only the base.
			viewHolder.noticeImage.setImageBitmap(Utils.getImageBitMap("http://www.notice-server.example"
					+ notice.optString("titlepics")));
			// optString keeps these reads from throwing, so a notice without "title" or
			// "createtime" shows blank text rather than failing.
			viewHolder.noticeName.setText(notice.optString("title"));
			viewHolder.noticeDate.setText(notice.optString("createtime"));
			
			view.setBackgroundResource(R.drawable.border);
			

			return view;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Appends at the end, so the new notice becomes position getCount()-1.
	 */
	public void addNewItems(JSONObject jo) {
		noArr.put(jo);
	}
	
	/**
	 * Holds the child views looked up once per inflated row.
	 */
	class ViewHolder {
		 ImageView noticeImage;
		 TextView  noticeName;
		 TextView  noticeDate;
	}
}
