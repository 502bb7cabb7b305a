/*
 * Starts the app logged out and walks the pre-login screens: the platform site's web view URL and
 * title, the organisation search popup, the dialog that opens an organisation's site, and the ways
 * out of that site. search and overlay are the shared helpers. overlay scans the views held by
 * Robolectric's window manager for the BackPlatformView shown over an organisation site.
 */
package com.bratevex.xmds.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.bratevex.xmds.android.AppTestCase;
import com.bratevex.xmds.android.MainActivity;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.activity.OrgSiteActivity;
import com.bratevex.xmds.android.activity.RegisterActivity;
import com.bratevex.xmds.android.activity.PlatformActivity;
import com.bratevex.xmds.android.command.BackPlatformView;

/** The pre-login screen: the platform's public site, the organisation search popup, an organisation's site and back. */
public class PortalTest extends AppTestCase {

	/** Opens the search popup of a portal screen, searches for the text and returns the popup's list. */
	static ListView search(android.app.Activity a, int searchBtn, String text) {
		click(a, searchBtn);
		// The popup is the latest one the application shadow recorded. Any other popup shown after
		// the click would be returned instead.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View v = popup.getContentView();
		((TextView) v.findViewById(R.id.org_searchfloat_text)).setText(text);
		// The query is set in the field before the click, so the search runs with it.
		v.findViewById(R.id.org_searchfloat_search_btn).performClick();
		ListView list = (ListView) v.findViewById(R.id.org_searchfloat_list);
		// The wait needs at least one row. A query with no match makes the wait time out instead
		// of returning an empty list.
		waitFor("search result", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	static View overlay() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// The back overlay is a view added straight to the window manager, not part of an activity
		// layout. It is found through the shadow's list of added views, and null means none is
		// attached.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v instanceof BackPlatformView) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void searchOpensAnOrganisationSiteAndTheOverlayLeadsBack() {
		PlatformActivity platform = next(start(MainActivity.class, null), PlatformActivity.class);
		WebView web = (WebView) platform.findViewById(R.id.platform_gw_webView);
		waitFor("platform site", () -> shadowOf(web).getLastLoadedUrl() != null);
		// The platform site uses siteroot 1. The organisation sites later load the same path with
		// siteroot 3 and 2.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/cms/wapindex?siteroot=1&sitetype=GW&app=app"));
		waitFor("title", () -> "平台".equals(((TextView) platform.findViewById(R.id.platform_gw_title)).getText().toString()));

		ListView list = search(platform, R.id.platform_searchbtn, "包头");
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		TextView name = (TextView) row.findViewById(R.id.org_searchfloat_item_text);
		assertEquals("包头市地方税务局", name.getText().toString());
		// The click goes to the name TextView inside the row, not the row itself. It raises a
		// confirmation dialog, and its positive button opens the site.
		name.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		OrgSiteActivity site = next(platform, OrgSiteActivity.class);
		WebView siteWeb = (WebView) site.findViewById(R.id.orgsite_webView);
		assertTrue(shadowOf(siteWeb).getLastLoadedUrl().endsWith("/cms/wapindex?siteroot=3&sitetype=GW&app=app"));
		waitFor("org title", () -> "包头地税".equals(((TextView) site.findViewById(R.id.orgsite_title)).getText().toString()));

		// The overlay is looked up only once the site is showing. Clicking it returns to
		// PlatformActivity and finishes the site.
		View back = overlay();
		assertTrue(back != null);
		back.performClick();
		next(site, PlatformActivity.class);
		assertTrue(site.isFinishing());
	}

	@Test
	public void organisationSiteLeadsToLoginAndRegistration() {
		PlatformActivity platform = next(start(MainActivity.class, null), PlatformActivity.class);
		ListView list = search(platform, R.id.platform_searchbtn, "呼和浩特");
		list.getAdapter().getView(0, null, list).findViewById(R.id.org_searchfloat_item_text).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		OrgSiteActivity site = next(platform, OrgSiteActivity.class);
		// Only the siteroot is checked. The trailing ampersand keeps siteroot=2 from also matching
		// a value such as 20.
		assertTrue(shadowOf((WebView) site.findViewById(R.id.orgsite_webView)).getLastLoadedUrl().contains("siteroot=2&"));
		click(site, R.id.orgsite_dl);
		next(site, LoginActivity.class);
		// Login leaves the site open underneath, while registration finishes it, so only login
		// lets the user come back to the site.
		assertFalse(site.isFinishing());
		click(site, R.id.orgsite_zc);
		next(site, RegisterActivity.class);
		assertTrue(site.isFinishing());
	}
}
