/*
 * Shows one taxpayer record per row: name, type, general-taxpayer flag and competent tax
 * authority. Each value follows a fixed label, and null values show as empty text.
 */
package com.bratevex.xmds.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.vo.user.UserNsrInfo;

import java.util.LinkedList;

/**
 * 纳税人电子档案列表，一行一个纳税人。
 */
public class UserNsrAdapter extends BaseAdapter {

	private LinkedList<UserNsrInfo> list;
	private Context cxt;

	public UserNsrAdapter(LinkedList<UserNsrInfo> list, Context cxt) {
		this.list = list;
		this.cxt = cxt;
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

	/**
	 * Turns null into "" so that no label shows the word null.
	 */
	private String text(String s) {
		return s == null ? "" : s;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(R.layout.user_nsr_item, null);
		}
		UserNsrInfo info = list.get(position);
		((TextView) convertView.findViewById(R.id.nsr_mc)).setText("纳税人名称：" + text(info.getNsrmc()));
		((TextView) convertView.findViewById(R.id.nsr_lx)).setText("纳税人类型：" + text(info.getNsrlx()));
		String yb = text(info.getIs_ybnsr());
		// "1" or Y in any case shows 是, "0" or N shows 否, and any other value is shown unchanged.
		if ("1".equals(yb) || "Y".equalsIgnoreCase(yb)) {
			yb = "是";
		} else if ("0".equals(yb) || "N".equalsIgnoreCase(yb)) {
			yb = "否";
		}
		((TextView) convertView.findViewById(R.id.nsr_ybnsr)).setText("一般纳税人：" + yb);
		// The authority's name is preferred; when it is null or empty, its code is shown, and a
		// null code shows as empty.
		String swjg = info.getZgswjg_name() == null || "".equals(info.getZgswjg_name()) ? text(info.getZgswjg()) : info.getZgswjg_name();
		((TextView) convertView.findViewById(R.id.nsr_zgswjg)).setText("主管税务机关：" + swjg);
		return convertView;
	}
}
