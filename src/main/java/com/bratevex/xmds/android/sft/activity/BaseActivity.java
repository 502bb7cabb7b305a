/*
 * Base for the screens that share the popup menu. Subclasses create cm and pop in onCreate, and
 * the menu key then toggles pop at the bottom of the view whose id cm holds.
 */
package com.bratevex.xmds.android.sft.activity;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.bratevex.xmds.android.sft.common.MainMenu;

public class BaseActivity extends Activity {
	public MainMenu cm;
	public PopupWindow pop;
	
	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns false so the outside touch is not consumed after the popup is dismissed.
			if (event.getAction()==MotionEvent.ACTION_OUTSIDE){
				pop.dismiss();
			}
			return false;
		}
	};
	
	public View.OnKeyListener keyListener=new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_MENU){
				pop.dismiss();
				// Returning true consumes the menu key-down, so it goes no further.
				return true;
			}
			return false;
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_MENU){
			if(pop.isShowing())	pop.dismiss();
			else pop.showAtLocation((View) findViewById(cm.getId()), Gravity.BOTTOM, 0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
