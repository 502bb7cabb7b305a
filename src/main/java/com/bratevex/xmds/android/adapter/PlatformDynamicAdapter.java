/*
 * Shows a feed of posts, each with its author's avatar, name and time, content text with face
 * markup, and an optional grid of pictures. The pictures come from a comma-separated URL string. A
 * post flagged as forwarded also shows an "@user:content" line and its own picture grid. Rows are
 * reused through a ViewHolder stored in the view's tag. Tapping a picture in the main grid opens
 * PicShowActivity with the post's full URL string.
 */
package com.bratevex.xmds.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.PicShowActivity;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.ListCanNestGridview;
import com.bratevex.xmds.android.command.PhizAnalysisUtil;
import com.bratevex.xmds.android.command.PhizLocalContent;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.vo.dynamic.DynamicVO;

import java.util.LinkedList;

public class PlatformDynamicAdapter extends BaseAdapter {
	private Context cxt;
	private LinkedList<DynamicVO> list;
	private ImageLoaderSD imageLoader;
	private PhizAnalysisUtil phizUtil;
	private PhizLocalContent phizContent;
	
	public PlatformDynamicAdapter(Context cxt,LinkedList<DynamicVO> list){
		this.cxt=cxt;
		this.list=list;
		this.imageLoader=new ImageLoaderSD(cxt);
		phizUtil=new PhizAnalysisUtil(cxt);
		phizContent=new PhizLocalContent();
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
		if (convertView==null) {
			viewHolder=new ViewHolder();
			convertView=LayoutInflater.from(cxt).inflate(R.layout.dynamic_item, null);
			viewHolder.contentTextView=(TextView) convertView.findViewById(R.id.dynamic_show_content);
			viewHolder.faceImageView=(ImageView) convertView.findViewById(R.id.dynamic_face);
			viewHolder.nameTextView=(TextView) convertView.findViewById(R.id.dynamic_name);
			viewHolder.timeTextView=(TextView) convertView.findViewById(R.id.dynamic_time);
			viewHolder.linearLayout=(LinearLayout) convertView.findViewById(R.id.dynamic_item_con);
			viewHolder.gridview=(ListCanNestGridview) convertView.findViewById(R.id.dynamic_show_all_pics);
			viewHolder.deleteBtn=(ImageView) convertView.findViewById(R.id.dynamic_item_delete_btn);
			viewHolder.transMsgCon=(LinearLayout) convertView.findViewById(R.id.dynamic_item_trans_dynamic);
			viewHolder.trandMsgTextView=(TextView) convertView.findViewById(R.id.trans_dynamic_name_content);
			viewHolder.transGridView=(ListCanNestGridview) convertView.findViewById(R.id.trans_dynamic_show_pic);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		
		DynamicVO VO=list.get(position);
		// showFace parses the content's face markup into the TextView, replacing any text left
		// from a recycled row.
		phizUtil.showFace(VO.getContent(), true, viewHolder.contentTextView);
		viewHolder.nameTextView.setText(VO.getRealName()+"");
		viewHolder.timeTextView.setText(VO.getAddtime()+"");
		// The default avatar is set before the asynchronous load, so a recycled row doesn't show
		// the previous author while loading.
		viewHolder.faceImageView.setImageDrawable(cxt.getResources().getDrawable(R.drawable.person_mr));
		imageLoader.loadImage(VO.getPhoto(), viewHolder.faceImageView, false, true);
		
		//图片
		String urls=VO.getPic_url();
		// Pictures are shown only for a non-empty URL string; for example, "a.jpg,b.jpg" splits
		// into two entries, so the grid shows two cells.
		if (urls!=null&&!"".equals(urls)) {
			String[] allUrl=urls.split(",");
			if (allUrl!=null&&allUrl.length>0) {
				final LinkedList<String> urlList=new LinkedList<String>();
				urlList.clear();
				// A new adapter on each bind keeps a recycled row from showing the previous post's
				// pictures; the list is filled after it is attached, and then the adapter is
				// notified.
				viewHolder.gridview.setAdapter(new DynamicShowPicGridviewAdapter(cxt, urlList)); 
				for (int i = 0; i < allUrl.length; i++) {
					urlList.add(allUrl[i]);
				}
				DynamicShowPicGridviewAdapter adapter=(DynamicShowPicGridviewAdapter) viewHolder.gridview.getAdapter();
				adapter.notifyDataSetChanged();
				viewHolder.gridview.setVisibility(View.VISIBLE);
				// The whole URL string is kept on the grid; the click listener reads it from the
				// parent, so the viewer gets every picture of the post, not just the tapped one.
				viewHolder.gridview.setTag(urls);
				viewHolder.gridview.setOnItemClickListener(new GridViewOnClickListen());
			}
		}else{
			viewHolder.gridview.setVisibility(View.GONE);
		}
		// The delete button is hidden for every row this adapter binds.
		viewHolder.deleteBtn.setVisibility(View.GONE);
		if (VO.isIS_TRANS_MSG()) {
			viewHolder.transMsgCon.setVisibility(View.VISIBLE);
			// The forwarded line is built as "@" + user + ":" + content, then passed through
			// phizContent.getContent before showPhiz renders it.
			phizUtil.showPhiz(phizContent.getContent("@"+VO.getTRANS_USER()+":"+VO.getTRANS_CONTENT()), viewHolder.trandMsgTextView);
			if (VO.getTRANS_PIC_URL()!=null&&!"".equals(VO.getTRANS_PIC_URL())) {
				viewHolder.transGridView.setVisibility(View.VISIBLE);
				String[] transPicUrls=VO.getTRANS_PIC_URL().split(",");
				if (transPicUrls!=null&&transPicUrls.length>0) {
					LinkedList<String> transList=new LinkedList<String>();
					for (int i = 0; i < transPicUrls.length; i++) {
						transList.add(transPicUrls[i]);
					}
					// No item click listener is set on the forwarded grid, so tapping those
					// pictures does not open PicShowActivity.
					viewHolder.transGridView.
					setAdapter(new DynamicShowPicGridviewAdapter(cxt, transList)); 
				}
			}else {
				viewHolder.transGridView.setVisibility(View.GONE);
			}
		}else {
			viewHolder.transMsgCon.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	static class ViewHolder{
		LinearLayout linearLayout;
		TextView contentTextView;
		ImageView faceImageView;
		TextView nameTextView;
		TextView timeTextView;
		ImageView deleteBtn;
		ListCanNestGridview gridview;
		//转播view
		LinearLayout transMsgCon;
		TextView trandMsgTextView;
		ListCanNestGridview transGridView;
	}
	/**
	 * The tapped position is ignored; the activity gets the full comma-separated string stored in
	 * the grid's tag.
	 */
	class GridViewOnClickListen implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BNLog.e("uuuuuuuuuuuu", parent.getTag()+"==========="+view.getTag());
			String urls=(String) parent.getTag();
			Intent intent=new Intent(cxt,PicShowActivity.class);
			intent.putExtra("urls", urls);
			// No new-task flag is set, so cxt must be an Activity context for this start to
			// succeed.
			cxt.startActivity(intent);
		}
	}
}
