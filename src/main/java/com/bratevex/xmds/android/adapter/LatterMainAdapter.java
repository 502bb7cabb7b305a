/*
 * Feeds a ListView of Latter messages, drawing each row on the send side or the receive side
 * depending on whether the logged-in user sent or received it. getView inflates latter_main_item
 * only for new rows and caches their views in a ViewHolder tag. It then fills one side with a
 * photo from imageLoader, content from phizUtil and a time label from replaceDate. The caller's
 * LinkedList is kept by reference, so edits to it show once the adapter is notified.
 */
package com.bratevex.xmds.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.PicShowActivity;
import com.bratevex.xmds.android.command.PhizAnalysisUtil;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.latter.Latter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class LatterMainAdapter extends BaseAdapter {

	private LinkedList<Latter> list;
	
	private Context cxt;
	
	private PhizAnalysisUtil phizUtil;
	
	private ImageLoaderSD imageLoader;
	
	/**
	 * Fetched once here; getView compares its user id with each item's sender and receiver ids.
	 */
	private LoginUserInfo loginUserInfo;
	
	public LatterMainAdapter(LinkedList<Latter> list,Context cxt){
		
		this.list=list;
		
		this.cxt=cxt;
		
		this.phizUtil = new PhizAnalysisUtil(cxt);
		
		this.imageLoader=new ImageLoaderSD(cxt);
		
		this.loginUserInfo=LoginUserInfo.getIntance();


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
		
		ViewHolder viewHolder = null;
		
		// Only a fresh row is inflated and searched; its holder is stored as the tag so reused
		// rows skip findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = LayoutInflater.from(cxt).inflate(R.layout.latter_main_item, null);

			viewHolder.receive_show=(LinearLayout)convertView.findViewById(R.id.latter_main_receive_show);
			viewHolder.send_show=(LinearLayout)convertView.findViewById(R.id.latter_main_send_show);
			viewHolder.receive_photo = (ImageView)convertView.findViewById(R.id.latter_main_receive_photo);
			viewHolder.receive_realname = (TextView) convertView.findViewById(R.id.latter_main_receive_realname);
			viewHolder.receive_content = (TextView) convertView.findViewById(R.id.latter_main_receive_content);
			viewHolder.receive_time = (TextView) convertView.findViewById(R.id.latter_main_receive_time);
			
			viewHolder.send_photo = (ImageView)convertView.findViewById(R.id.latter_main_send_photo);
			viewHolder.send_realname=(TextView) convertView.findViewById(R.id.latter_main_send_realname);
			viewHolder.send_content = (TextView)convertView.findViewById(R.id.latter_main_send_content);
			viewHolder.send_time = (TextView) convertView.findViewById(R.id.latter_main_send_time);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Latter VO = list.get(position);
		
		// Every row holds both sides, so each branch hides one and shows the other, because a
		// recycled row keeps whatever it showed last. As sender the user's own photo is loaded; as
		// receiver the item's send photo is loaded.
		if(loginUserInfo.getUser_id().equals(VO.getSend_id())){
			
			viewHolder.receive_show.setVisibility(View.GONE);
			
			viewHolder.send_show.setVisibility(View.VISIBLE);
			
			imageLoader.loadImage(loginUserInfo.getPhoto(), viewHolder.send_photo, false, true);
			
			phizUtil.showFace(VO.getContent(), true, viewHolder.send_content);
			
			viewHolder.send_realname.setText(VO.getSned_realname());
			
			viewHolder.send_time.setText(replaceDate(VO.getSend_time()));			
			
		}else if(loginUserInfo.getUser_id().equals(VO.getReceive_id())){
			
			viewHolder.send_show.setVisibility(View.GONE);
			
			viewHolder.receive_show.setVisibility(View.VISIBLE);
			
			imageLoader.loadImage(VO.getSend_photo(), viewHolder.receive_photo, false, true);
			
			phizUtil.showFace(VO.getContent(), true, viewHolder.receive_content);
			
			viewHolder.receive_realname.setText(VO.getSned_realname());
			
			viewHolder.receive_time.setText(replaceDate(VO.getSend_time()));
			
		}

		return convertView;
		
	}
	
	/**
	 * Labels a timestamp that starts with yyyy/MM/dd. Only that date part is parsed, so it is
	 * compared as a midnight against today's midnight. One day earlier gives 昨天 plus the text
	 * after the first space, and today or later gives 今天 plus that text. An earlier day this year
	 * drops the first five characters, the yyyy/ prefix, and older years keep the whole string.
	 * Null or empty input gives an empty string; a ParseException returns the input unchanged.
	 */
	public static String replaceDate(String date){
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd"); 
		
		String return_date="";
		
		if(date==null||"".equals(date)){
			
			return return_date;
			
		}
		
		return_date=date;
		
		try {
			
			Date oldTime = format.parse(date);
			
			// Formatting now and parsing it back drops the time of day.
			String todayStr = format.format(new Date());
			
			Date today = format.parse(todayStr);

			if((today.getTime() - oldTime.getTime()) > 0 && (today.getTime() - oldTime.getTime()) <= 86400000){
				
				String[] ss = date.split(" ");
				
				String ss_ = "";
				
				// With no space-separated time part, the label is just the prefix and a space.
				if(ss!=null&&ss.length>1){
					
					if(ss[1]!=null&&!"".equals(ss[1])){
						
						ss_ = ss[1];
						
					}
					
				}
				
				return_date = "昨天 " + ss_;
				
			} else if((today.getTime() - oldTime.getTime()) <= 0){
				
				String[] ss = date.split(" ");
				
				String ss_ = "";
				
				if(ss!=null&&ss.length>1){
					
					if(ss[1]!=null&&!"".equals(ss[1])){
						
						ss_ = ss[1];
						
					}
					
				}
				
				return_date = "今天 " + ss_;
				
			} else {
				
				int year = Calendar.getInstance().get(Calendar.YEAR);
				
				String yearStr = date.substring(0, 4);
				
				if(Integer.parseInt(yearStr)>=year){
					
					return_date = date.substring(5, date.length());
					
				} 
				
			}
			
		} catch (ParseException e) {
			
			e.printStackTrace();
			
		}
		
		return return_date;

	}
	
	/**
	 * Expects the clicked view's tag to be a String path, which is sent to PicShowActivity as the
	 * urls extra.
	 */
	class PicOnClickListen implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
			String path = (String)v.getTag();
			
			Intent intent = new Intent(cxt,PicShowActivity.class);
			
			intent.putExtra("urls", path);
			
			cxt.startActivity(intent);
			
		}
		
	}
	
	static class ViewHolder {
		
		LinearLayout receive_show;
		LinearLayout send_show;
		
		ImageView receive_photo;
		TextView receive_realname;
		TextView receive_content;
		TextView receive_time;
		
		ImageView send_photo;
		TextView send_realname;
		TextView send_content;
		TextView send_time;

	}


}
