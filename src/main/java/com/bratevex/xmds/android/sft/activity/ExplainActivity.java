/*
 * About screen that wires the shared popup menu and fills the version TextView with the app name
 * and installed version name from getVersion.
 */
package com.bratevex.xmds.android.sft.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.sft.common.MainMenu;

public class ExplainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explain);
		cm=new MainMenu(this,R.id.explain);
		pop=cm.getMenu(touchListener, keyListener);
		TextView tv=(TextView)findViewById(R.id.version);
		tv.setText(getVersion());
	}
//	获取版本
	public String getVersion() {

		// Looks up versionName for this package. If the lookup throws, the app name alone is
		// returned instead.
		try {

		PackageManager packageManager = getPackageManager();

		PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);

		String version = packageInfo.versionName;

		return this.getString(R.string.app_name)+"  "+version;

		} catch (Exception e) {

		e.printStackTrace();

		return this.getString(R.string.app_name);

		}

	}

}
