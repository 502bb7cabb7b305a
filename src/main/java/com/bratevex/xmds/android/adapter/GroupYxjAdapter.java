/*
 * Binds a linked list of chosen groups to rows showing each group's id, name and default picture,
 * then asks the image loader for the group's photo.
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

/**
 * 已选群组适配器
 */
public class GroupYxjAdapter extends BaseAdapter {
    /**
     * Held by reference, so the count and rows always reflect the caller's current list.
     */
    private LinkedList<Group> list;
    private Context cxt;
    private ImageLoaderSD imageLoader;

    public GroupYxjAdapter(LinkedList<Group> list, Context cxt) {
        this.list = list;
        this.cxt = cxt;
        this.imageLoader = new ImageLoaderSD(cxt);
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
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A row is inflated and its views cached in the tag only once; recycled rows reuse the
        // cached holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(cxt).inflate(R.layout.group_vlist, null);
            viewHolder = new ViewHolder();

            viewHolder.IDTextView = (TextView) convertView.findViewById(R.id.groupl_id);
            viewHolder.ICONImageView = (ImageView) convertView.findViewById(R.id.groupl_pic);
            viewHolder.nAMETextView = (TextView) convertView.findViewById(R.id.groupl_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Group VO = list.get(position);
        viewHolder.IDTextView.setText(VO.getId());
        viewHolder.nAMETextView.setText(VO.getName());
        // The default picture is set first so a recycled row does not show the previous group's
        // picture while the photo loads.
        viewHolder.ICONImageView.setImageDrawable(cxt.getResources().getDrawable(R.drawable.qun_mr));
        imageLoader.loadImage(VO.getPhoto(), viewHolder.ICONImageView, false, true);
        return convertView;
    }

    /**
     * Caches each row's id, picture and name views so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        /** 群组ID */
        TextView IDTextView;
        /** 图片 */
        ImageView ICONImageView;
        /** 名称 */
        TextView nAMETextView;

    }

}
