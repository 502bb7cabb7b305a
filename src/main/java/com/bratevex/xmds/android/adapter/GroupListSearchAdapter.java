/*
 * Shows group search results as a flat list over the LinkedList it was given, with each row
 * showing the group name and icon. Rows reuse recycled views through a ViewHolder kept in the
 * view's tag. Unlike the group list, the stored photo value goes to ImageLoaderSD without URL
 * rewriting, and rows get no click listener.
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

public class GroupListSearchAdapter extends BaseAdapter {
	private LinkedList<Group> list;
	private Context cxt;
	private ImageLoaderSD imageLoader;

	public GroupListSearchAdapter(LinkedList<Group> list, Context cxt) {
		this.list = list;
		this.cxt = cxt;
		this.imageLoader = new ImageLoaderSD(cxt);
	}

	@Override
	public int getCount() {
		// The count comes straight from the shared list, so the caller's changes take effect after
		// notifyDataSetChanged.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift when results change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflated only when no recycled view is offered; later binds reuse the cached holder.
			convertView = LayoutInflater.from(cxt).inflate(R.layout.group_vlist_search, null);
			viewHolder = new ViewHolder();
			
			viewHolder.Name = (TextView) convertView.findViewById(R.id.group_search_name);
			viewHolder.Pic = (ImageView) convertView.findViewById(R.id.group_search_pic);
			convertView.setBackgroundResource(R.drawable.group_list_selector);//添加背景

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Group VO = list.get(position);

		viewHolder.Name.setText(VO.getName());
		
        //增加分组图片
        viewHolder.Pic.setImageDrawable((cxt.getResources().getDrawable(R.drawable.qun_mr)));
        // The default icon is set before the load so a recycled row never keeps the previous
        // result's picture while the photo is fetched.
        imageLoader.loadImage(VO.getPhoto(), viewHolder.Pic, false, true);

		return convertView;
	}

	static class ViewHolder {
		TextView Name;
		ImageView Pic;
	}
}
