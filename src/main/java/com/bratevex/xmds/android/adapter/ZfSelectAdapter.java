package com.bratevex.xmds.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevex.im.IMConstant;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.vo.unread.UnReadMessageVO;

import java.util.LinkedList;

public class ZfSelectAdapter extends BaseAdapter {

	private LinkedList<UnReadMessageVO> list;

	private Context cxt;
	private ImageLoaderSD imageLoader;
	private String content;

	/**
	 * The content string is never changed here; it is sent as the CONTENT extra of every chat this
	 * adapter opens.
	 */
	public ZfSelectAdapter(LinkedList<UnReadMessageVO> list, Context cxt,String content) {
		this.list = list;
		this.cxt = cxt;
		this.imageLoader = new ImageLoaderSD(cxt);
		this.content = content;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// Only a newly inflated row gets the background and the holder tag, so a reused row keeps
		// both from its first inflation.
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(R.layout.zf_select_vlist, null);
			viewHolder = new ViewHolder();
			viewHolder.ICONImageView = (ImageView) convertView.findViewById(R.id.zf_select_item_pic);
			viewHolder.nAMETextView = (TextView) convertView.findViewById(R.id.zf_select_item_name);
			convertView.setBackgroundResource(R.drawable.group_list_selector);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		UnReadMessageVO VO = (UnReadMessageVO) list.get(position);
		viewHolder.nAMETextView.setText(VO.getName());
		// The default face is set first so that a reused row does not keep showing the previous
		// entry's picture while the new one loads.
		viewHolder.ICONImageView.setImageDrawable(cxt.getResources().getDrawable(R.drawable.wq_system_face));
		String picUrl = VO.getPic();
		if (picUrl != null && !"".equals(picUrl)) {
			if(!(picUrl.startsWith("http://")||picUrl.startsWith("www.")||picUrl.startsWith("ftp://")))
			{
				 if(picUrl.charAt(0)=='/'){
					 picUrl = picUrl.substring(1);
				}
				 picUrl = IMConstant.IM_FILE_HTTP_PATH_PREFIX + picUrl;
			}
			imageLoader.loadImage(picUrl, viewHolder.ICONImageView, false, true);
			// Writes the full URL back into the list item, so later binds see an absolute URL and
			// skip the prefixing.
			VO.setPic(picUrl);
		}
		// A new listener on each bind makes a reused row open the entry it shows now, not the one
		// it was first built for.
		convertView.setOnClickListener(new ClickSth(VO));
		return convertView;
	}

	class ClickSth implements View.OnClickListener{
		private UnReadMessageVO VO;
		public ClickSth(UnReadMessageVO VO){
			this.VO = VO;
		}
		public void onClick(View v) {
			Intent intent1 = new Intent();
			intent1.setClass(cxt, GroupTalkActivity.class);
			intent1.putExtra("GROUP_ID", VO.getId());
			intent1.putExtra("GROUP_NAME", VO.getName());
			intent1.putExtra("GROUP_TYPE", VO.getGroup_type());
			intent1.putExtra("CONTENT", content);
			// Finishing after the start removes the selection screen, so going back from the chat
			// does not return to it.
			cxt.startActivity(intent1);
			((Activity)cxt).finish();
		}
	}

	static class ViewHolder {
		ImageView ICONImageView;
		TextView nAMETextView;
	}

}
