/*
 * Shows group members with a face, a real name and a checkbox that mirrors each member's checked
 * flag, and narrows the rows by name through Android's Filter. The first filter run copies the
 * current rows into allUsers. Each query is then matched against that copy, and the match is
 * published by refilling the backing list in place. getView reads only list, so the rows on screen
 * are whatever was last published.
 */
package com.bratevex.xmds.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.vo.gsu.GroupSetUserVO;

import java.util.LinkedList;

public class QuanziSetUserAdapter extends BaseAdapter implements Filterable {
	private LinkedList<GroupSetUserVO> list;
	private Context cxt;
	private ImageLoaderSD imageLoader;
	/**
	 * Created lazily by getFilter and reused on every later call.
	 */
	private SearchFilter filter;
	/**
	 * Null until the first filter runs. After that it is the full set that every query searches,
	 * and it is never refreshed from list.
	 */
	private LinkedList<GroupSetUserVO> allUsers;

	public QuanziSetUserAdapter(LinkedList<GroupSetUserVO> list, Context cxt) {
		this.list = list;
		this.cxt = cxt;
		imageLoader = new ImageLoaderSD(this.cxt);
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
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(cxt).inflate(
					R.layout.quanzi_set_user_item, null);
			viewHolder.faceImageView = (ImageView) convertView
					.findViewById(R.id.quanzi_set_user_item_face);
			viewHolder.nameTextView = (TextView) convertView
					.findViewById(R.id.quanzi_set_user_item_name);
			viewHolder.isCheckBox = (CheckBox) convertView
					.findViewById(R.id.quanzi_set_user_item_checkbox);

			convertView.setBackgroundResource(R.drawable.quanzi_list_selector);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		GroupSetUserVO VO = list.get(position);
		viewHolder.faceImageView.setImageDrawable(cxt.getResources()
				.getDrawable(R.drawable.person_mr));
		imageLoader.loadImage(VO.getPhoto(), viewHolder.faceImageView, false,
				true);
		viewHolder.nameTextView.setText(VO.getRealName());
		// The checkbox is set in both branches because a recycled row would otherwise keep the
		// previous member's checked state.
		if (VO.isChecked()) {
			viewHolder.isCheckBox.setChecked(true);
		} else {
			viewHolder.isCheckBox.setChecked(false);
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new SearchFilter();
		}
		return filter;
	}

	private class SearchFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// Only the first call takes the snapshot, so users added to list later are not
			// searched.
			if (allUsers == null) {
				allUsers = new LinkedList<GroupSetUserVO>();
				if (list != null) {
					allUsers.addAll(list);
				}
			}
			// A null or empty constraint returns a copy of every user rather than the backing list.
			if (constraint == null || "".equals(constraint)) {
				// This only makes sure list exists; the result itself still comes from allUsers.
				if (list == null) {
					list = new LinkedList<GroupSetUserVO>();
				}
				results.values = new LinkedList<GroupSetUserVO>(allUsers);
				results.count = allUsers.size();
			} else {
				LinkedList<GroupSetUserVO> l = new LinkedList<GroupSetUserVO>();
				for (int i = 0; i < allUsers.size(); i++) {
					String name = allUsers.get(i).getRealName();
					if (name != null) {
						// Matching is a case-sensitive substring test. For example, constraint
						// "an" keeps "Zhang" but not "AN". Members whose real name is null never
						// match.
						if (name.contains(constraint)) {
							l.add(allUsers.get(i));
						}
					}
				}
				if (l != null) {
					results.values = l;
					results.count = l.size();
				}
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The backing list is cleared and refilled in place, so the list passed to the
			// constructor changes too. Later filters still search every user held when filtering began.
			LinkedList<GroupSetUserVO> l = (LinkedList<GroupSetUserVO>) results.values;
			if (list == null) {
				list = new LinkedList<GroupSetUserVO>();
			} else {
				list.clear();
			}
			// An empty result leaves the just-cleared list empty and only refreshes the view.
			if (l == null || l.size() <= 0) {
				notifyDataSetChanged();
				return;
			}
			for (int i = 0; i < l.size(); i++) {
				list.add(l.get(i));
				notifyDataSetChanged();
			}
		}

	}

	static class ViewHolder {
		ImageView faceImageView;
		TextView nameTextView;
		CheckBox isCheckBox;
	}
}
