/*
 * Lists FileInfo entries with an icon and a radio button, allowing one selected row at a time. The
 * selected index lives in isClickedPosition, and getView checks only that row. Each radio's
 * listener updates the index, sends the chosen FileInfo to FileUploadCheckView's handler, and
 * redraws the list so the other rows clear.
 */
package com.bratevex.xmds.android.adapter;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.FileInfo;
import com.bratevex.xmds.android.command.FileUploadCheckView;

import java.util.LinkedList;

public class FileSelectAdapter extends BaseAdapter {

	private Context cxt;
	private LinkedList<FileInfo> list;
	/**
	 * Defaults to 0, so the first row is shown checked before any tap.
	 */
	private int isClickedPosition;	
	
	
	public FileSelectAdapter(Context cxt,LinkedList<FileInfo> list){
		this.cxt=cxt;
		this.list=list;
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
            convertView = LayoutInflater.from(cxt).inflate(R.layout.fileselect_item, null);             
            viewHolder = new ViewHolder();
            viewHolder.file_face=(ImageView)convertView.findViewById(R.id.file_item_face);
            viewHolder.fileName=(TextView)convertView.findViewById(R.id.file_item_name);
            viewHolder.file_selected=(RadioButton)convertView.findViewById(R.id.file_item_radio);
            convertView.setTag(viewHolder);  
        } else {  
            viewHolder = (ViewHolder) convertView.getTag();  
        }
        FileInfo file=list.get(position);
        viewHolder.fileName.setText(file.getFileName());
        // Entries with a file type get the icon_wh image and a visible radio; entries without one
        // get icon_wj and no radio, so they cannot be selected.
        if(file.getFileType()!=null&&!"".equals(file.getFileType())){
        	viewHolder.file_face.setImageDrawable(cxt.getResources().getDrawable(R.drawable.icon_wh));
            viewHolder.file_selected.setVisibility(View.VISIBLE);
        }else{
        	viewHolder.file_face.setImageDrawable(cxt.getResources().getDrawable(R.drawable.icon_wj));
            viewHolder.file_selected.setVisibility(View.GONE);
        }
        // The radio's view id is replaced with the row position.
        viewHolder.file_selected.setId(position);
		// The previous row's listener is detached before the button is cleared, so binding
		// fires no event.
		viewHolder.file_selected.setOnCheckedChangeListener(null);
		viewHolder.file_selected.setChecked(false);

		// Only the row matching isClickedPosition ends up checked, which keeps a single selection
		// across recycled rows.
		if ( isClickedPosition == position ) {
			viewHolder.file_selected.setChecked(true);
		} else {
			viewHolder.file_selected.setChecked(false);
		}
		viewHolder.file_selected.setOnCheckedChangeListener(new radioChange(position));

		return convertView;
	}
	
	static class ViewHolder{		
		ImageView file_face;
		TextView fileName;
		RadioButton file_selected;
	}	
	class radioChange implements CompoundButton.OnCheckedChangeListener {
		int pos = -1;
		public radioChange(int pos) {
			this.pos=pos;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking only redraws; checking records the position and sends a SEND_FLAG message
			// carrying that row's FileInfo before the redraw.
			if ( isChecked ) {
				isClickedPosition = pos;
				Message msg=new Message();
				msg.what=FileUploadCheckView.SEND_FLAG;
				msg.obj=list.get(pos);
				FileUploadCheckView.RefrushHandler.sendMessage(msg);
			}
			notifyDataSetChanged();
		}
	}
	
}
