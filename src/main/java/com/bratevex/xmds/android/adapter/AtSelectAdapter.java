/*
 * Lists users, each row showing a default avatar that is replaced by the user's photo, and the
 * real name followed by a role suffix. When fw_user_ids is non-empty it alone decides the suffix:
 * users whose id occurs in it get (税务) and all others get (纳税人). Otherwise the static id strings
 * on GroupTalkActivity are checked one by one, and each match appends its own suffix.
 */
package com.bratevex.xmds.android.adapter;

import android.content.Context;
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
import com.bratevex.xmds.android.vo.user.User;

import java.util.LinkedList;

public class AtSelectAdapter extends BaseAdapter{

	private Context cxt;
	private LinkedList<User> list;
	private ImageLoaderSD imageLoader;
	private String fw_user_ids;
	public AtSelectAdapter(Context cxt, LinkedList<User> list,
			String fw_user_ids) {
		imageLoader = new ImageLoaderSD(cxt);
		this.cxt = cxt;
		this.list = list;
		this.fw_user_ids=fw_user_ids;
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
		if (convertView == null) {
			LayoutInflater navLayoutInflater = LayoutInflater.from(cxt);
			convertView = navLayoutInflater.inflate(R.layout.atselect_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.user_logo = (ImageView) convertView
					.findViewById(R.id.at_item_face);
			viewHolder.user_name = (TextView) convertView
					.findViewById(R.id.at_item_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		User user = (User) this.list.get(position);
		// A null real name becomes an empty string, so a row can show only a suffix.
		String username = user.getRealname() == null ? "" : user.getRealname();
		if (fw_user_ids != null && !"".equals(fw_user_ids)) {
			username = user.getRealname() == null ? "" : user.getRealname();
			if (user.getUser_id() != null) {
				// 稅務
				if (fw_user_ids.indexOf(user.getUser_id()) > -1) {
					username += "(税务)";
				} else {
					// 非稅
					username += "(纳税人)";
				}
			}
		} else {
			// These three checks are independent, so a user found in two strings gets both
			// suffixes, e.g. name(税务)(平台), and a user found in none gets no suffix.
			if (!"".equals(GroupTalkActivity.group_wn_user_ids)) {
				username = user.getRealname() == null ? "" : user.getRealname();
				if (user.getUser_id() != null) {
					if (GroupTalkActivity.group_wn_user_ids.indexOf(user
							.getUser_id()) > -1) {
						username += "(税务)";
					}
				}
			}

			if (!"".equals(GroupTalkActivity.group_ww_user_ids)) {
				if (user.getUser_id() != null) {
					if (GroupTalkActivity.group_ww_user_ids.indexOf(user
							.getUser_id()) > -1) {
						username += "(纳税人)";
					}
				}
			}

			if (!"".equals(GroupTalkActivity.group_pt_user_ids)) {
				if (user.getUser_id() != null) {
					if (GroupTalkActivity.group_pt_user_ids.indexOf(user
							.getUser_id()) > -1) {
						username += "(平台)";
					}
				}
			}
		}

		viewHolder.user_name.setText(username);
		viewHolder.user_logo.setImageDrawable(cxt.getResources().getDrawable(
				R.drawable.icon_wd_btn3));
		
		String picUrl = user.getPhoto();
        if (picUrl != null && !"".equals(picUrl))
        {
            if (!(picUrl.startsWith("http://") || picUrl.startsWith("www.") || picUrl.startsWith("ftp://")))
            {
                //判断第一个字符是否为/,如果是直接去除.
                if (picUrl.charAt(0) == '/')
                {
                    picUrl = picUrl.substring(1);
                }
                picUrl = IMConstant.IM_FILE_HTTP_PATH_PREFIX + picUrl;
                        
            }
            imageLoader.loadImage(picUrl, viewHolder.user_logo, false, true);
        }
		return convertView;
	}

	static class ViewHolder {
		ImageView user_logo;
		TextView user_name;
	}

}
