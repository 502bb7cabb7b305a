/*
 * Shows one text message passed in through the "INFO" intent extra, falls back to a built-in
 * default text when the extra is absent, and closes on the back key.
 */
package com.bratevex.xmds.android.sft.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bratevex.xmds.android.R;

public class MessageActivity extends Activity {
	private String info = "暂无消息";
	private TextView infoView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_ns);
		
		Intent intent = getIntent();
		// The default text is replaced only when the launching intent carries INFO.
		if(intent.hasExtra("INFO")){
			info = intent.getStringExtra("INFO");
		}
		
		infoView = (TextView) findViewById(R.id.ns_fw_show_nocation_info);
		infoView.setText(info);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
