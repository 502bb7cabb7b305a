/*
 * Shows a grid of thumbnails, one per URL in the caller's list and in the same order, all loaded
 * through one ImageLoaderSD built with the adapter.
 */
package com.bratevex.xmds.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;

import java.util.LinkedList;

/**
 * 动态图片九宫格：每个地址一张缩略图。
 */
public class DynamicShowPicGridviewAdapter extends BaseAdapter {

	private Context cxt;
	private LinkedList<String> urls;
	private ImageLoaderSD imageLoader;

	public DynamicShowPicGridviewAdapter(Context cxt, LinkedList<String> urls) {
		this.cxt = cxt;
		this.urls = urls;
		imageLoader = new ImageLoaderSD(cxt);
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(R.layout.dynamic_show_pic_item, null);
		}
		ImageView pic = (ImageView) convertView.findViewById(R.id.gridview_show_pic);
		// A placeholder is set first so that a recycled cell does not show the previous URL's
		// picture while the new one loads.
		pic.setImageResource(R.drawable.face_bg);
		// The URL at this position is loaded into this cell's ImageView.
		imageLoader.loadImage(urls.get(position), pic, false, true);
		return convertView;
	}
}
