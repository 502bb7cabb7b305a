/*
 * Password-change screen that only loads its layout and wires the shared popup menu, anchored at
 * the edit_psw view, through BaseActivity.
 */
package com.bratevex.xmds.android.sft.activity;

import android.os.Bundle;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.sft.common.MainMenu;

public class EditPswActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_psw);
		cm=new MainMenu(this,R.id.edit_psw);
		pop=cm.getMenu(touchListener, keyListener);
	}
	
	

}
