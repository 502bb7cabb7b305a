/*
 * Lists organisations by name and asks for confirmation before opening a screen for the one
 * tapped. Each row's TextView carries its Oragnization as the tag, which the click listener reads
 * back. The dialog's confirm button then starts WQMainActivity for a logged-in user. Otherwise it
 * starts OrgSiteActivity with the organisation's site, display name and id.
 */
package com.bratevex.xmds.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.OrgSiteActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.org.Oragnization;

import java.util.LinkedList;

public class OrgSearchFloatAdapter extends BaseAdapter {

	private Context cxt;
	
	private LinkedList<Oragnization> list;
	
	private LoginUserInfo loginUserInfo;
	
	public OrgSearchFloatAdapter(Context cxt, LinkedList<Oragnization> list) {

		this.cxt = cxt;
		
		this.list = list;
		
		// Login state is asked of this object when confirm is pressed, not when the adapter is
		// built.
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

		if (convertView == null) {
			
			convertView = LayoutInflater.from(cxt).inflate(R.layout.org_searchfloat_item, null);
			
			viewHolder = new ViewHolder();

			viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.org_searchfloat_item_text);

			convertView.setTag(viewHolder);
			
		} else {
			
			viewHolder = (ViewHolder) convertView.getTag();
			
		}

		Oragnization org = list.get(position);

		viewHolder.nameTextView.setText(org.getName());
		
		// Reset on every bind, so a recycled row's tag always points at the organisation it
		// currently shows.
		viewHolder.nameTextView.setTag(org);
		
		viewHolder.nameTextView.setOnClickListener(new View.OnClickListener() {
			// Keeps the tapped organisation so the dialog's confirm callback can still read it
			// after onClick returns.
			Oragnization oragnization = null;
			@Override
			public void onClick(View v) {
				
				oragnization = (Oragnization) v.getTag();
				
				if (oragnization != null) {

					AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
					
					// setCancelable(false) means the dialog closes only through one of its two
					// buttons.
					builder.setMessage("确认访问此围？").setCancelable(false).setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int id) {
									
									// The startActivity call below goes through a cast, so cxt
									// must be an Activity.
									Intent intent = new Intent();
									
									if(loginUserInfo.isLogin()){
										
										intent.putExtra("target", "SITE_WW");
										
										intent.setClass(cxt, WQMainActivity.class);
										
									}else {
										
										intent.setClass(cxt, OrgSiteActivity.class);
										
										intent.putExtra("url", oragnization.getSite());
										
										// Uses the short name jc when present and falls back to
										// the full name.
										intent.putExtra("org_name", oragnization.getJc()==null?oragnization.getName():oragnization.getJc());
										
										intent.putExtra("org_id", oragnization.getId());
										
									}
									
									((Activity)cxt).startActivity(intent);

								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

					builder.create();

					builder.show();

				}

			}
		});

		return convertView;

	}

	static class ViewHolder {

		TextView nameTextView;

	}

}
