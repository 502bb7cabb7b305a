/*
 * Drives the tax-refund sub-app: ShowMainActivity and the screens it opens. The sub-app logs in
 * with a username and the platform's MD5 password passed in the intent. UserInfo keeps the
 * sub-app's session in a static field. newSession() clears that field by reflection before each
 * test, and tests that switch user mid-test call it again, so one user's login does not carry into
 * the next. Server replies arrive after the taps that cause them, so state() waits on the next
 * SearchResultActivity until its state text matches, and toast() waits until the latest toast has
 * the given text.
 */
package com.bratevex.xmds.android.sft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.bratevex.xmds.android.AppTestCase;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.BNWebViewActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.apps.AppTabTest;
import com.bratevex.xmds.android.sft.activity.AddSPActivity;
import com.bratevex.xmds.android.sft.activity.ExplainActivity;
import com.bratevex.xmds.android.sft.activity.PersonalActivity;
import com.bratevex.xmds.android.sft.activity.SdhSBActivity;
import com.bratevex.xmds.android.sft.activity.SdhUpdateActivity;
import com.bratevex.xmds.android.sft.activity.SearchResultActivity;
import com.bratevex.xmds.android.sft.activity.ShowMainActivity;
import com.bratevex.xmds.android.sft.activity.UpdateActivity;
import com.bratevex.xmds.android.sft.common.APPConstants;
import com.bratevex.xmds.android.sft.user.UserInfo;

/**
 * The tax-refund sub-app against the sft stand-in: its login, the application state, applying, changing a
 * rejected application, confirming the amount, personal info, the explanation and the menu. Each test that
 * changes an application uses its own seeded taxpayer (stubs/sft-seed.txt).
 */
public class SftTest extends AppTestCase {

	/** MD5 of 123456, the form the platform keeps and hands to the sub-app. */
	static final String PASSWORD = "e14fcd72fc01736928c70c08a0328de5";

	@Before
	public void newSession() throws Exception {
		// Setting the private static field to null drops the previous user's session object, so
		// the next login does not find it.
		Field f = UserInfo.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The sub-app's main screen as the app platform opens it for a user, logged in there. */
	static ShowMainActivity openSft(String user) {
		// These extras are the ones the platform passes when it opens the sub-app.
		Intent i = new Intent().putExtra("username", user).putExtra("password", PASSWORD);
		ShowMainActivity main = start(ShowMainActivity.class, i);
		// The sub-app logs in after it starts, so the test waits for the session's login flag.
		waitFor("sft login", () -> UserInfo.getInstances().isLogin());
		return main;
	}

	static SearchResultActivity state(Activity from, String text) {
		SearchResultActivity result = next(from, SearchResultActivity.class);
		// The state text is compared exactly, and the wait goes on until the screen's reply has
		// filled it in.
		waitFor("state " + text, () -> text.equals(text(result, R.id.info)));
		return result;
	}

	static void toast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aTaxpayerOpensTheSubAppFromThePlatformAndAppliesForTheRefund() {
		Activity tab = AppTabTest.appTab("nsr2001", "税付通");
		AppTabTest.row((GridView) tab.findViewById(R.id.app_main_org_gridView), "税付通").performClick();
		ShowMainActivity main = next(tab, ShowMainActivity.class);
		waitFor("sft login", () -> UserInfo.getInstances().isLogin());
		// The user id 2001 and type "2" come from the sub-app login for nsr2001, not from the
		// platform login.
		assertEquals("2001", UserInfo.getInstances().getUserId());
		assertEquals("2", UserInfo.getInstances().getEnterpriseType());

		click(main, R.id.sbcx);
		SearchResultActivity result = next(main, SearchResultActivity.class);
		// With no application yet, the result screen offers to apply, and its positive button
		// opens the form.
		alert("您还没有申报，前往申报？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AddSPActivity apply = next(result, AddSPActivity.class);
		type(apply, R.id.sp_fp_ze, "12345.6");
		click(apply, R.id.submit_btn);
		toast("申报成功");
		SearchResultActivity applied = state(apply, "申报提交");
		// 12345.6 as typed is shown as 12345.60, since amounts are displayed with two decimals.
		assertEquals("12345.60", text(applied, R.id.fb_total));
		// Only a non-empty time is checked, as it is set when the application is submitted.
		assertTrue(text(applied, R.id.sb_time).length() > 0);
	}

	@Test
	public void aThirdTypeTaxpayerAppliesOnItsOwnScreen() {
		ShowMainActivity main = openSft("nsr3002");
		click(main, R.id.sdh);
		SdhSBActivity apply = next(main, SdhSBActivity.class);
		// The form is used only after its date field is filled, which shows the form has loaded.
		waitFor("form", () -> text(apply, R.id.sdhsp_date).length() > 0);
		type(apply, R.id.sdhsp_fp_ze, "880");
		click(apply, R.id.sdhsp_submit_btn);
		toast("缴纳成功");
		SearchResultActivity result = state(apply, "申报提交");
		assertEquals("880.00", text(result, R.id.fb_total));
	}

	@Test
	public void aWrongAmountIsRefusedAndTheFormStays() {
		ShowMainActivity main = openSft("nsr3003");
		click(main, R.id.sdh);
		SdhSBActivity apply = next(main, SdhSBActivity.class);
		waitFor("form", () -> text(apply, R.id.sdhsp_date).length() > 0);
		// An empty amount and one with a non-digit character, 12元, are each refused with their own
		// toast, and the form neither moves on nor closes.
		click(apply, R.id.sdhsp_submit_btn);
		toast("请输入发票总额");
		type(apply, R.id.sdhsp_fp_ze, "12元");
		click(apply, R.id.sdhsp_submit_btn);
		toast("发票总额填写不正确");
		assertEquals(null, shadowOf(apply).getNextStartedActivity());
		assertFalse(apply.isFinishing());
		// the right amount then goes through, with its own toast
		type(apply, R.id.sdhsp_fp_ze, "880");
		click(apply, R.id.sdhsp_submit_btn);
		state(apply, "申报提交");
		// The success toast is read after the result screen appears, because the wait on the state
		// already covers the reply.
		assertEquals("缴纳成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void confirmingTheAmountOfAnApprovedApplicationDebitsIt() throws Exception {
		ShowMainActivity main = openSft("nsr2002");
		click(main, R.id.sbcx);
		SearchResultActivity result = state(main, "申报提交");
		assertEquals("12500.00", text(result, R.id.fb_total));
		assertEquals("2024-04-01至2024-04-30", text(result, R.id.sb_date));
		// with the server out of reach the wait ends with the error, and the retry then goes through
		try (ServerSocket closed = new ServerSocket(0)) {
			APPConstants.SERVER_PORT = String.valueOf(closed.getLocalPort());
		}
		click(result, R.id.sure_apply_money);
		toast("服务器正忙");
		// After the failure the loading dialog is no longer showing, so the screen can be used
		// again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// After sft.point() the retry reaches the server and the debit goes through.
		sft.point();
		click(result, R.id.sure_apply_money);
		toast("支付成功");
		state(result, "扣款成功");
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRejectedApplicationIsChangedAndResubmitted() {
		ShowMainActivity main = openSft("nsr2003");
		click(main, R.id.sbcx);
		SearchResultActivity result = state(main, "审核不通过");
		// The change button shows only for a rejected application; after the resubmit it is hidden
		// again.
		assertEquals(View.VISIBLE, result.findViewById(R.id.modify_btn).getVisibility());
		click(result, R.id.modify_btn);
		UpdateActivity update = next(result, UpdateActivity.class);
		type(update, R.id.update_sp_fp_ze, "7000");
		click(update, R.id.update_submit_btn);
		toast("修改成功");
		SearchResultActivity changed = state(update, "申报提交");
		assertEquals("7000.00", text(changed, R.id.fb_total));
		assertEquals(View.GONE, changed.findViewById(R.id.modify_btn).getVisibility());
	}

	@Test
	public void aThirdTypeTaxpayerChangesItsRejectedApplicationOnItsOwnScreen() {
		ShowMainActivity main = openSft("nsr3001");
		click(main, R.id.sbcx);
		SearchResultActivity result = state(main, "审核不通过");
		click(result, R.id.modify_btn);
		SdhUpdateActivity update = next(result, SdhUpdateActivity.class);
		type(update, R.id.sdhupdate_sp_fp_ze, "9100.5");
		click(update, R.id.sdhupdate_submit_btn);
		toast("纳税成功");
		SearchResultActivity changed = state(update, "申报提交");
		assertEquals("9100.50", text(changed, R.id.fb_total));
	}

	@Test
	public void applyingIsForTheRightTypeOnlyAndNotTwice() throws Exception {
		ShowMainActivity main = openSft("nsr3002");
		click(main, R.id.czzs);
		AddSPActivity apply = next(main, AddSPActivity.class);
		// nsr3002 is not the taxpayer type this form accepts, so the alert's positive button sends
		// the user back to the main screen.
		alert("您的用户类型不符合当前申报要求").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(apply, ShowMainActivity.class);

		// The session is cleared before a second user opens the sub-app.
		newSession();
		ShowMainActivity other = openSft("nsr2002");
		click(other, R.id.czzs);
		AddSPActivity again = next(other, AddSPActivity.class);
		// nsr2002 already has an application (seen in the approved-amount test), so the form
		// forwards to the result screen and finishes instead of letting it apply twice.
		next(again, SearchResultActivity.class);
		assertTrue(again.isFinishing());
	}

	@Test
	public void theServersRefusalOfTheLoginIsShownAndClosesTheSubApp() {
		ShowMainActivity main = start(ShowMainActivity.class,
				new Intent().putExtra("username", "zhangwei").putExtra("password", PASSWORD));
		// zhangwei is not a taxpayer, so the server refuses the login, and confirming the dialog
		// closes the sub-app.
		dialogWith("您还不是纳税用户，无法使用此应用").findViewById(R.id.dia_sure_btn).performClick();
		assertTrue(main.isFinishing());
		assertFalse(UserInfo.getInstances().isLogin());

		ShowMainActivity wrong = start(ShowMainActivity.class,
				new Intent().putExtra("username", "nsr2001").putExtra("password", "0123456789abcdef0123456789abcdef"));
		dialogWith("密码错误");
		assertFalse(UserInfo.getInstances().isLogin());
		assertFalse(wrong.isFinishing());
	}

	@Test
	public void theMenuShowsPersonalInfoAndTheExplanation() {
		ShowMainActivity main = openSft("nsr2001");
		// The menu key opens the popup menu held in main.pop; its buttons are clicked through the
		// popup's content view.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(main.pop.isShowing());
		View menu = main.pop.getContentView();

		menu.findViewById(R.id.btnPersonal).performClick();
		PersonalActivity personal = next(main, PersonalActivity.class);
		waitFor("personal info", () -> "13800002001".equals(text(personal, R.id.personal_phoneNum)));
		assertEquals("nsr2001", text(personal, R.id.personal_username));
		assertEquals("张明", text(personal, R.id.personal_frxm));
		assertEquals("呼和浩特市新城区新华大街1号", text(personal, R.id.personal_registAddress));

		menu.findViewById(R.id.btnHelp).performClick();
		ExplainActivity explain = next(main, ExplainActivity.class);
		// The version line must start with the app name followed by two spaces.
		assertTrue(text(explain, R.id.version), text(explain, R.id.version).startsWith(explain.getString(R.string.app_name) + "  "));

		menu.findViewById(R.id.btnUditPws).performClick();
		toast("功能正在建设中");

		menu.findViewById(R.id.btnExit).performClick();
		// Exit starts WQMainActivity, the platform's shell.
		assertEquals(WQMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theTaxServicePagesOpenOnlyForUsersOfTheTaxServiceSite() {
		ShowMainActivity main = openSft("nsr2001");
		// The pages opened here need the second login, flagged by isLogin_nf, so the test waits
		// for it before tapping.
		waitFor("NF login", () -> UserInfo.getInstances().isLogin_nf());
		click(main, R.id.swzx);
		BNWebViewActivity page = next(main, BNWebViewActivity.class);
		String url = shadowOf((WebView) page.findViewById(R.id.bn_web_view)).getLastLoadedUrl();
		assertTrue(url, url.contains("/NSFW_WW/taxManage/taxAdvisory/TaxadvisoryMain-listTab.action"));
		assertEquals("纳税咨询", text(page, R.id.bn_web_view_title));

		// The session is cleared again before another user opens the sub-app.
		newSessionQuietly();
		ShowMainActivity other = openSft("nsr3001");
		click(other, R.id.wqts);
		// nsr3001 may not open this page, so it gets only a toast and no activity starts.
		toast("您还没有此操作的权限");
		assertEquals(null, shadowOf(other).getNextStartedActivity());
	}

	/**
	 * The test method declares no checked exceptions, so newSession()'s reflection exceptions are
	 * rethrown unchecked here.
	 */
	private void newSessionQuietly() {
		try {
			newSession();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
