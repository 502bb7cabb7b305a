/*
 * Full-screen popup with take-photo, pick-photo and cancel buttons. The first two go to the
 * caller's listener, which must tell them apart by view id. Cancel, or a tap above the button
 * panel, dismisses the popup.
 */
package com.bratevex.xmds.android.command;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.bratevex.xmds.android.R;

/**
 * 选择头像图片的弹出框：拍照、从相册选择交给调用方的监听处理，取消或点外部关闭
 */
public class SelectPicPopupWindow extends PopupWindow {

	private View menuView;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		// Inflated without a parent, so the popup's own width and height set below decide its
		// size.
		menuView = LayoutInflater.from(context).inflate(R.layout.photoselect, null);
		Button takePhotoBtn = (Button) menuView.findViewById(R.id.btn_take_photo);
		Button pickPhotoBtn = (Button) menuView.findViewById(R.id.btn_pick_photo);
		Button cancelBtn = (Button) menuView.findViewById(R.id.btn_cancel);
		takePhotoBtn.setOnClickListener(itemsOnClick);
		pickPhotoBtn.setOnClickListener(itemsOnClick);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(menuView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
		//点击按钮区域以外时关闭
		menuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The panel's top edge is read at touch time, after layout, so its position is
				// current.
				int top = menuView.findViewById(R.id.pop_layout).getTop();
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
					dismiss();
				}
				// Every touch on the background is consumed, so it does not pass through to the
				// views beneath.
				return true;
			}
		});
	}
}
