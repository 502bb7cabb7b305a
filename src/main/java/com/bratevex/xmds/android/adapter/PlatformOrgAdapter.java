/*
 * Shows each organization in the list as a row with its name and a picture, reusing row views
 * through a ViewHolder kept in the view's tag. A default drawable is shown first, then
 * ImageLoaderSD loads the organization's picture asynchronously. Item ids are simply the
 * positions.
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
import com.bratevex.xmds.android.vo.org.Oragnization;

import java.util.LinkedList;

public class PlatformOrgAdapter extends BaseAdapter {
	private Context cxt;
	/**
	 * The caller's list is kept by reference, so changes made to it show up only after
	 * notifyDataSetChanged.
	 */
	private LinkedList<Oragnization> list;
	private ImageLoaderSD imageLoader;
	
	public PlatformOrgAdapter(Context cxt,LinkedList<Oragnization> list){
		this.cxt=cxt;
		this.list=list;
		this.imageLoader=new ImageLoaderSD(cxt);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView==null) {
			convertView=LayoutInflater.from(cxt).inflate(R.layout.platform_org_item, null);
			viewHolder=new ViewHolder();
			viewHolder.appPicImageView=(ImageView) convertView.findViewById(R.id.platform_org_item_pic);
			viewHolder.nameTextView=(TextView) convertView.findViewById(R.id.platform_org_itemname);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		
		Oragnization org=list.get(position);
		viewHolder.nameTextView.setText(org.getName());
		// The placeholder is set first so a recycled row shows the default image, not the previous
		// organization's picture, until the load finishes.
		viewHolder.appPicImageView.setImageDrawable(cxt.getResources().getDrawable(R.drawable.org_mr));
		imageLoader.loadImage(org.getPic_url(), viewHolder.appPicImageView, false, true);
		return convertView;
	}
	
	static class ViewHolder{
		ImageView appPicImageView;
		TextView nameTextView;
	}

}
