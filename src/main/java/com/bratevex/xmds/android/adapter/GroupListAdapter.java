/*
 * Shows the user's groups as a flat list, reading the LinkedList it was given directly, so changes
 * the caller makes appear after a notifyDataSetChanged. Each row shows the group id, the name and
 * an icon. The icon starts as a default drawable, and then ImageLoaderSD loads the group photo.
 * Relative photo paths are turned into full URLs with the IM file prefix and written back into the
 * Group. Tapping the icon opens GroupManageActivity for that row's group.
 */
package com.bratevex.xmds.android.adapter;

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
import com.bratevex.xmds.android.activity.GroupManageActivity;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.vo.group.Group;

import java.util.LinkedList;

/**
 * 我的群组list适配器
 *
 */
public class GroupListAdapter extends BaseAdapter {

	/**当前页面显示的群组列表数据**/
    private LinkedList<Group> list;
    /**上下文**/
    private Context cxt;
    /**头像load**/
    private ImageLoaderSD imageLoader;

    /**
     * 通过当前页面显示的群组列表数据构造初始化适配器的Model
     * @param list 当前页面显示的群组列表数据
     * @param cxt Context
     */
    public GroupListAdapter(LinkedList<Group> list, Context cxt) {
        this.list = list;
        this.cxt = cxt;
        this.imageLoader = new ImageLoaderSD(cxt);
    }

    /**
     * 返回当前页面显示的群组列表数量
     * @return 列表项数
     */
    @Override
    public int getCount() {
        // The count is read from the shared list on every call, so it reflects the list's current
        // size.
        return list.size();
    }

    /**
     * 取得指定索引的群组列表对象
     * @param position 指定索引
     * @return Group对象
     */
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * 取得指定索引
     * @param position 指定索引
     * @return 指定索引
     */
    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id, so ids are not stable when the list changes.
        return position;
    }

    /**
     * 取得指定索引的群组列表对象在列表中显示的作图样式
     * @param position 指定索引
     * @param convertView 指定视图
     * @param parent 父元素
     * @return 指定索引的群组列表对象的显示视图
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Rows are inflated only when no recycled view is offered; the ViewHolder kept in the
        // view's tag avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(cxt).inflate(R.layout.group_vlist, null);
            viewHolder = new ViewHolder();
            viewHolder.IDTextView = (TextView) convertView.findViewById(R.id.groupl_id);
            viewHolder.ICONImageView = (ImageView) convertView.findViewById(R.id.groupl_pic);
            viewHolder.nAMETextView = (TextView) convertView.findViewById(R.id.groupl_name);
            convertView.setBackgroundResource(R.drawable.group_list_selector);//添加背景
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Group VO = list.get(position);

        // The bound Group is stored in the id view's tag, so code holding that view can get the
        // group it shows.
        viewHolder.IDTextView.setTag(VO);
        viewHolder.IDTextView.setText(VO.getId());
        viewHolder.nAMETextView.setText(VO.getName());
        //增加分组图片
        viewHolder.ICONImageView.setImageDrawable((cxt.getResources().getDrawable(R.drawable.qun_mr)));
        // The icon is reset to the default first so a recycled row does not show the previous
        // group's image while the new one loads.
        String picUrl = VO.getPhoto();
        if (picUrl != null && !"".equals(picUrl)) {
            if (!(picUrl.startsWith("http://") || picUrl.startsWith("www.") || picUrl.startsWith("ftp://"))) {
                if (picUrl.charAt(0) == '/') {
                    picUrl = picUrl.substring(1);
                }
                picUrl = IMConstant.IM_FILE_HTTP_PATH_PREFIX + picUrl;
            }
            imageLoader.loadImage(picUrl, viewHolder.ICONImageView, false, true);
            // The resolved URL is stored back into the Group, so later binds start from the
            // rewritten value.
            VO.setPhoto(picUrl);
        }
        // A new listener is created on each bind so it captures this row's current position.
        viewHolder.ICONImageView.setOnClickListener(new groupset(position));
        return convertView;
    }

    
    /**群组列表项Holder**/
    static class ViewHolder {
        TextView IDTextView;//群ID_TEXT
        ImageView ICONImageView;//群图标_IMG
        TextView nAMETextView;//群名称_TEXT
    }
    
    /**群组事件监听类**/
    class groupset implements View.OnClickListener {
        public final int pos;

        public groupset(int p) {
            pos = p;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(cxt, GroupManageActivity.class);
            // The group is looked up by position when the click happens, so the position must
            // still match the list at that moment.
            intent.putExtra("group_id", ((Group)list.get(pos)).getId());
            cxt.startActivity(intent);
        }
    }
}
