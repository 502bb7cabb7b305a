/*
 * Lists users to choose from, each row with a default face, the real name and a checkbox that
 * mirrors the item's checked flag, and asks the image loader for the photo. The adapter is
 * filterable: on its first run the search filter copies the shown list into allUsers, then each
 * search matches names against that copy and publishes by clearing and refilling the same shown
 * list.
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

public class GroupSetUserAdapter extends BaseAdapter implements Filterable {
    /**
     * The shown list, held by reference; every filter publish clears and refills this same object,
     * so the caller's list changes too.
     */
    private LinkedList<GroupSetUserVO> list;
    private Context cxt;
    /**
     * Created on the first getFilter call and reused afterwards.
     */
    private SearchFilter filter;
    private ImageLoaderSD imageLoader;
    /** Every user held when filtering began; each filter searches these, not the shown list. */
    private LinkedList<GroupSetUserVO> allUsers;

    public GroupSetUserAdapter(LinkedList<GroupSetUserVO> list, Context cxt) {
        this.list = list;
        this.cxt = cxt;
        this.imageLoader = new ImageLoaderSD(this.cxt);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(cxt).inflate(R.layout.group_set_user_item, null);
            viewHolder.faceImageView = (ImageView) convertView.findViewById(R.id.group_set_user_item_face);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.group_set_user_item_name);
            viewHolder.isCheckBox = (CheckBox) convertView.findViewById(R.id.group_set_user_item_checkbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final GroupSetUserVO VO = list.get(position);
        viewHolder.faceImageView.setImageDrawable(cxt.getResources().getDrawable(R.drawable.person_mr));
        imageLoader.loadImage(VO.getPhoto(), viewHolder.faceImageView, false, true);
        viewHolder.nameTextView.setText(VO.getRealName());
        // The checkbox is set from the item on every bind so a recycled row does not keep the
        // previous user's state.
        if (VO.isChecked()) {
            viewHolder.isCheckBox.setChecked(true);
        } else {
            viewHolder.isCheckBox.setChecked(false);
        }
        return convertView;
    }

    /**
     * 获取过滤器
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new SearchFilter();
        }
        return filter;
    }

    /**
     * 搜索过滤器
     */
    private class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The copy is made only once, so users added to the shown list after the first search
            // are never searched.
            if (allUsers == null) {
                allUsers = new LinkedList<GroupSetUserVO>();
                if (list != null) {
                    allUsers.addAll(list);
                }
            }
            if (constraint != null) {
                // An empty search returns a copy of every user, restoring the full list.
                if ("".equals(constraint)) {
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
                            // Plain case-sensitive substring match: searching "Li" keeps "Li Ming"
                            // and "Ann Li" but not "lin".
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
            } else {
                if (list == null) {
                    list = new LinkedList<GroupSetUserVO>();
                }
                // A null search also returns a copy of every user.
                results.values = new LinkedList<GroupSetUserVO>(allUsers);
                results.count = allUsers.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, where the shown list is rewritten and the view told to
            // redraw.
            LinkedList<GroupSetUserVO> l = (LinkedList<GroupSetUserVO>) results.values;
            if (list == null) {
                list = new LinkedList<GroupSetUserVO>();
            } else {
                list.clear();
            }
            // With no matches the list stays cleared and the change is still notified.
            if (l != null && l.size() > 0) {
                for (int i = 0; i < l.size(); i++) {
                    list.add(l.get(i));
                    notifyDataSetChanged();
                }
            } else {
                notifyDataSetChanged();
            }
        }
    }

    static class ViewHolder {
        /** 头像 */
        ImageView faceImageView;
        /** 名字 */
        TextView nameTextView;
        /** 选择 */
        CheckBox isCheckBox;
    }
}
