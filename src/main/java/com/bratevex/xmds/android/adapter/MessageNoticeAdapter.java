/*
 * Feeds a ListView of IMMessageVo notices. getView reuses rows through a ViewHolder tag and
 * records each item's position on the item itself. It fills the time with replaceDate, sets a
 * fixed 系统消息 title and renders the content through phizUtil. The adapter holds the caller's
 * LinkedList, so edits to it show after the adapter is notified.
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

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.PicShowActivity;
import com.bratevex.xmds.android.command.PhizAnalysisUtil;
import com.bratevex.xmds.android.vo.immessage.IMMessageVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

/**
 * 个人消息通知 适配器
 */
public class MessageNoticeAdapter extends BaseAdapter {

	/**
	 * This is the caller's list, not a copy; getCount, getItem and getView all read from it.
	 */
	private LinkedList<IMMessageVo> list;
	
	private Context cxt;
	
	private PhizAnalysisUtil phizUtil;
	
	public MessageNoticeAdapter(LinkedList<IMMessageVo> list,Context cxt){
		
		this.list=list;
		
		this.cxt=cxt;
		
		this.phizUtil = new PhizAnalysisUtil(cxt);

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
		
		// Position doubles as the id, so ids shift when items are inserted or removed.
		return position;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = LayoutInflater.from(cxt).inflate(R.layout.message_notice_item, null);
			
			viewHolder.contentTextVeiw=(TextView)convertView.findViewById(R.id.message_notice_item_content);
			
			viewHolder.addtimeView=(TextView)convertView.findViewById(R.id.message_notice_item_addtime);
			
			viewHolder.titleView=(TextView)convertView.findViewById(R.id.message_notice_item_title);
			
			viewHolder.photoView=(ImageView)convertView.findViewById(R.id.message_notice_item_photo);
			
			convertView.setTag(viewHolder);
			
		} else {
			
			viewHolder = (ViewHolder) convertView.getTag();
			
		}
		
		IMMessageVo VO = list.get(position);
		
		// Writes the current row index onto the item every time the item is drawn.
		VO.setPos(position);
		
		viewHolder.addtimeView.setText(replaceDate(VO.getAdd_time()));
		
		viewHolder.titleView.setText("系统消息");
		
		phizUtil.showFace(VO.getContent(), true, viewHolder.contentTextVeiw);
		
		return convertView;
		
	}
	
	/**
	 * Shortens a timestamp beginning with yyyy/MM/dd for display. Yesterday becomes 昨天 with the
	 * time after the first space, and today or a future day becomes 今天 with that time. An older
	 * day in this year loses its yyyy/ prefix, and other years stay as given. Null or empty input
	 * yields an empty string, and a ParseException leaves the input unchanged.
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
			
			String todayStr = format.format(new Date());
			
			Date today = format.parse(todayStr);

			// Both values are midnights because the pattern has no time fields, so a positive gap
			// of at most 86400000 ms, one day, means the day before today.
			if((today.getTime() - oldTime.getTime()) > 0 && (today.getTime() - oldTime.getTime()) <= 86400000){
				
				String[] ss = date.split(" ");
				
				String ss_ = "";
				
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
	 * Reads a String path from the clicked view's tag and opens PicShowActivity with it as the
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
	
	/**
	 * Caches one row's child views; getView stores it as the row's tag.
	 */
	static class ViewHolder {
		
		TextView contentTextVeiw;
		
		TextView addtimeView;
		
		TextView titleView;
		
		ImageView photoView;
		
	}


}
