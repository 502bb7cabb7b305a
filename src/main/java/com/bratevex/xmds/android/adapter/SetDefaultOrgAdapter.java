/*
 * Lists the user's organisations, each with its short name (or the full name when there is none)
 * and its logo. The row whose id equals the static select_id is coloured font_yellow; all others
 * are black.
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

/**
 * 我的组织列表：默认组织或当前组织（select_id）的名称以黄色显示。
 */
public class SetDefaultOrgAdapter extends BaseAdapter {

	/** id of the organisation shown as chosen */
	public static String select_id;

	private Context cxt;
	private LinkedList<Oragnization> list;
	private ImageLoaderSD imageLoader;

	public SetDefaultOrgAdapter(Context cxt, LinkedList<Oragnization> list) {
		this.cxt = cxt;
		this.list = list;
		imageLoader = new ImageLoaderSD(cxt);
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
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(R.layout.mine_main_wei_item, null);
		}
		Oragnization org = list.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.mine_main_wei_item_name);
		// A null or empty jc falls back to name.
		name.setText(org.getJc() == null || "".equals(org.getJc()) ? org.getName() : org.getJc());
		// A null id is never selected, and a null select_id selects no row; being static, a new
		// select_id applies to every instance after notifyDataSetChanged.
		boolean selected = org.getId() != null && org.getId().equals(select_id);
		// The colour is set on every bind, so recycled rows lose an old highlight.
		name.setTextColor(cxt.getResources().getColor(selected ? R.color.font_yellow : R.color.black));
		ImageView photo = (ImageView) convertView.findViewById(R.id.mine_main_wei_item_photo);
		// The default icon shows until pic_url has loaded.
		photo.setImageResource(R.drawable.wq_icon_app_oa);
		imageLoader.loadImage(org.getPic_url(), photo, false, true);
		return convertView;
	}
}
