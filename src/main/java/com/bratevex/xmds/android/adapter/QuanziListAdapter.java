/*
 * Lists groups with their id, name and icon, reusing rows through a ViewHolder kept in the view's
 * tag. Tapping a row's icon opens QuanziManageActivity for that group's id. The click starts a
 * thread that at once posts back to mHandler, so the activity is started on the thread that built
 * the adapter.
 */
package com.bratevex.xmds.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.QuanziManageActivity;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.vo.group.Group;

import java.util.LinkedList;

public class QuanziListAdapter extends BaseAdapter{
	
	/**
	 * Bound to the looper of the constructing thread, which is where quanziset ends up starting
	 * the activity.
	 */
	private Handler mHandler=new Handler();
	private LinkedList<Group> list;
	private Context cxt;
	private ImageLoaderSD imageLoader;
	public QuanziListAdapter(LinkedList<Group> list,Context cxt){
		this.list=list;
		this.cxt=cxt;
		imageLoader=new ImageLoaderSD(cxt);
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
			convertView=LayoutInflater.from(cxt).inflate(R.layout.quanzi_vlist, null);
			viewHolder=new ViewHolder();
			viewHolder.IDTextView=(TextView) convertView.findViewById(R.id.quanzil_id);
			viewHolder.ICONImageView=(ImageView) convertView.findViewById(R.id.quanzil_pic);
			viewHolder.nAMETextView=(TextView) convertView.findViewById(R.id.quanzil_name);
			// The selector background is set only when a row is inflated; recycled rows keep it.
			convertView.setBackgroundResource(R.drawable.quanzi_list_selector);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		Group VO=list.get(position);
		viewHolder.IDTextView.setText(VO.getId());
		viewHolder.nAMETextView.setText(VO.getName());
		viewHolder.ICONImageView.setImageDrawable(cxt.getResources().getDrawable(R.drawable.quanzi_mr));
		imageLoader.loadImage(VO.getPhoto(), viewHolder.ICONImageView, false, true);
		// Only the icon responds to taps; a new listener on each bind captures the row's current
		// position.
		viewHolder.ICONImageView.setOnClickListener(new quanziset(position));
		return convertView;
	}
	
	class quanziset implements OnClickListener{
		public final int pos;
		public quanziset(int position) {
			pos=position;
		}
		@Override
		public void onClick(View v) {
			// The worker thread only posts back; the list is read at pos when the posted runnable
			// runs, so that index must still exist then.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Intent intent=new Intent();
							intent.setClass(cxt, QuanziManageActivity.class);
							intent.putExtra("quanzi_id", list.get(pos).getId());
							// No new-task flag is set, so cxt must be an Activity context.
							cxt.startActivity(intent);
						}
					});
				}
			}).start();
		}
		
	}
	
	static class ViewHolder{
		TextView IDTextView;
		ImageView ICONImageView;
		TextView nAMETextView;
	}

}
