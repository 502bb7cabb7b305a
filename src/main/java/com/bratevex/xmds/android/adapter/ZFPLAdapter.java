/*
 * Lists the forwards and comments of a post: face, user name and content, with emoticons rendered
 * by PhizAnalysisUtil. The image loader and the emoticon helper are each built once per adapter
 * and reused for every row.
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
import com.bratevex.xmds.android.command.PhizAnalysisUtil;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.vo.dynamic.ZFPLVO;

import java.util.LinkedList;

/**
 * 动态的转发、评论列表：头像、姓名和内容（含表情）。
 */
public class ZFPLAdapter extends BaseAdapter {

	private LinkedList<ZFPLVO> list;
	private Context cxt;
	private ImageLoaderSD imageLoader;
	private PhizAnalysisUtil phizUtil;

	public ZFPLAdapter(LinkedList<ZFPLVO> list, Context cxt) {
		this.list = list;
		this.cxt = cxt;
		imageLoader = new ImageLoaderSD(cxt);
		phizUtil = new PhizAnalysisUtil(cxt);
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
			convertView = LayoutInflater.from(cxt).inflate(R.layout.zf_pl_list_item, null);
		}
		ZFPLVO vo = list.get(position);
		ImageView face = (ImageView) convertView.findViewById(R.id.zf_pl_list_item_face);
		// The default face is reset on each bind before the real one loads, so a recycled row
		// shows no stale picture.
		face.setImageResource(R.drawable.person_mr);
		imageLoader.loadImage(vo.getFaceUrl(), face, false, true);
		((TextView) convertView.findViewById(R.id.zf_pl_list_item_name)).setText(vo.getUsername() == null ? "" : vo.getUsername());
		// Content is rendered through showFace straight into the TextView rather than set as plain
		// text.
		phizUtil.showFace(vo.getContent(), true, (TextView) convertView.findViewById(R.id.zf_pl_list_item_content));
		return convertView;
	}
}
