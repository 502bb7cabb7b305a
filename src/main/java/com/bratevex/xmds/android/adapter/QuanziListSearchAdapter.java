/*
 * Binds a list of groups to search-result rows that show each group's name and picture. Each row
 * is inflated once and then reused through the ViewHolder kept in its tag. Every bind sets the
 * default group drawable first and then asks the image loader for the group photo into the same
 * view.
 */
package com.bratevex.xmds.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.vo.group.Group;

import java.util.LinkedList;

public class QuanziListSearchAdapter extends BaseAdapter {
	/**
	 * The adapter keeps this reference rather than a copy, so changes the caller makes appear
	 * after notifyDataSetChanged.
	 */
	private LinkedList<Group> list;
	private Context cxt;
	private ImageLoaderSD imageLoader;

	public QuanziListSearchAdapter(LinkedList<Group> list, Context cxt) {
		this.list = list;
		this.cxt = cxt;
		imageLoader = new ImageLoaderSD(cxt);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The position also serves as the id, so an id follows its row slot, not the group.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(
					R.layout.group_vlist_search, null);
			viewHolder = new ViewHolder();

			viewHolder.Name = (TextView) convertView
					.findViewById(R.id.group_search_name);
			viewHolder.Pic = (ImageView) convertView
					.findViewById(R.id.group_search_pic);

			convertView.setBackgroundResource(R.drawable.quanzi_list_selector);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Group VO = list.get(position);
		viewHolder.Name.setText(VO.getName());
		// Resetting to the default picture before the load stops a recycled row from showing the
		// previous group's photo until the new one arrives.
		viewHolder.Pic.setImageDrawable(cxt.getResources().getDrawable(
				R.drawable.qun_mr));
		imageLoader.loadImage(VO.getPhoto(), viewHolder.Pic, false, true);
		return convertView;
	}

	static class ViewHolder {
		TextView Name;
		ImageView Pic;
	}
}
