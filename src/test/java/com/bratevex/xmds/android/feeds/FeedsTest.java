/*
 * Runs the feed screens as a logged-in platform user. Feeds from other users are posted by direct
 * request; own posts go through the compose screen, which is started for a result. Robolectric
 * does not carry that result back to the list, so send finishes the compose screen and then hands
 * its result code and intent to the list. Tags built from nanoTime keep every test's feed contents
 * unique on the shared server. Pictures come from JPEGs written to the mounted card, and the
 * uploaded copies are fetched back to check their size.
 */
package com.bratevex.xmds.android.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.DynamicActivity;
import com.bratevex.xmds.android.activity.PicShowActivity;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.SendDynamicActivity;
import com.bratevex.xmds.android.activity.ShowDynamicInfoActivity;
import com.bratevex.xmds.android.vo.dynamic.DynamicVO;
import com.bratevex.xmds.android.vo.dynamic.ZFPLVO;

/** The feed list, posting, the feed's page with its comments and forwards, deleting, and the picture viewer (org 1 = the platform). */
public class FeedsTest extends FeedsCase {

	/** Logged in as the platform user pt1004: Find tab, then its feed entry. */
	private static DynamicActivity openFeeds() {
		return openFeeds(logIn("pt1004", "123456", PlatformMainActivity.class));
	}

	private static DynamicActivity openFeeds(Activity platform) {
		click(platform, R.id.platform_find_btn);
		click(platform, R.id.find_main_dt);
		return next(platform, DynamicActivity.class);
	}

	private static ListView list(DynamicActivity a) {
		return (ListView) a.findViewById(R.id.dynamic_list_view);
	}

	private static List<DynamicVO> shown(DynamicActivity a) {
		// Items are the DynamicVO objects held by the adapter, so content and ids can be read
		// without rendering rows.
		return items(list(a), DynamicVO.class);
	}

	private static DynamicVO find(DynamicActivity a, String content) {
		for (DynamicVO d : shown(a)) {
			if (content.equals(d.getContent())) {
				return d;
			}
		}
		return null;
	}

	/** The row the list shows for that feed. */
	private static View row(DynamicActivity a, String content) {
		ListView l = list(a);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			if (o instanceof DynamicVO && content.equals(((DynamicVO) o).getContent())) {
				// Builds a new row view for that item; a click on it uses the adapter's listeners
				// for that position.
				return l.getAdapter().getView(i, null, l);
			}
		}
		// Fails the test outright when the content is not in the list.
		throw new AssertionError("no row " + content);
	}

	/** The add button, up to the compose screen. */
	private static SendDynamicActivity compose(DynamicActivity feeds) {
		click(feeds, R.id.dynamic_add_btn);
		// The add button starts the compose screen for a result; Robolectric only records the
		// intent, so the test builds the activity from that intent itself.
		ShadowActivity.IntentForResult started = shadowOf(feeds).getNextStartedActivityForResult();
		assertEquals(SendDynamicActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(SendDynamicActivity.class, started.intent).setup().get();
	}

	/** Sends and hands the compose screen's result back to the list, as the system does when it closes. */
	private static void send(DynamicActivity feeds, SendDynamicActivity send) {
		click(send, R.id.send_dynamic_send_btn);
		waitFor("the post to be sent", send::isFinishing);
		// Delivers the compose screen's result code and intent to the list, which is what puts the
		// new post at the top.
		shadowOf(feeds).receiveResult(new Intent(feeds, SendDynamicActivity.class), shadowOf(send).getResultCode(),
				shadowOf(send).getResultIntent());
		// The condition is always true; the call is kept only for what waitFor does before it
		// checks.
		waitFor("the list", () -> true);
	}

	/** The photo popup's button, and the external app it starts. */
	private static Intent pickPhoto(SendDynamicActivity send, int button) {
		click(send, R.id.img_btn);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
		// The popup's photo buttons start another app for a result; the caller answers it through
		// receiveResult.
		return shadowOf(send).getNextStartedActivityForResult().intent;
	}

	@Test
	public void feedListShowsTheCacheRefreshesOnPullAndLoadsMore() throws Exception {
		String tag = "列表" + System.nanoTime();
		// Sixteen feeds against a page of 15: the newest, number 16, is on top and number 1 falls
		// to the second page.
		for (int i = 1; i <= 16; i++) {
			feed("1", "1002", tag + "第" + i + "条", "");
		}
		Activity platform = logIn("pt1004", "123456", PlatformMainActivity.class);
		DynamicActivity feeds = openFeeds(platform);
		assertEquals("个人分享", text(feeds, R.id.dynamic_title));
		waitFor("the first page", () -> shown(feeds).size() == 15);
		assertEquals(tag + "第16条", shown(feeds).get(0).getContent());
		assertTrue(texts(row(feeds, tag + "第16条")).contains("张明"));

		list(feeds).findViewById(R.id.loadmore_layout).performClick();
		waitFor("the next page", () -> find(feeds, tag + "第1条") != null);
		// After loading more, all 16 are shown: index 14 holds number 2 and index 15 holds number
		// 1.
		assertEquals(tag + "第2条", shown(feeds).get(14).getContent());

		// back and in again: the cached first page, without what was posted since
		String later = tag + "之后";
		// Posted after the first visit, so only a refresh can bring it in.
		feed("1", "1002", later, "");
		click(feeds, R.id.dynamic_back_find);
		DynamicActivity again = openFeeds(next(feeds, PlatformMainActivity.class));
		waitFor("the cache", () -> shown(again).size() == 15);
		assertEquals(tag + "第16条", shown(again).get(0).getContent());
		// Coming back shows the cached first page without contacting the server, so the later post
		// is missing.
		assertEquals(null, find(again, later));

		pull(list(again));
		waitFor("the refreshed list", () -> find(again, later) != null);
		assertEquals(later, shown(again).get(0).getContent());
	}

	@Test
	public void postWithTextAnEmoticonAndAGalleryPictureShowsAtTheTopAndStaysInTheCache() throws Exception {
		File shot = write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/hall.jpg"), jpeg(1200, 900));
		Activity platform = logIn("pt1004", "123456", PlatformMainActivity.class);
		DynamicActivity feeds = openFeeds(platform);
		SendDynamicActivity send = compose(feeds);
		assertEquals("赵敏", text(send, R.id.send_dynamic_name));
		String text = "办税大厅新貌" + System.nanoTime();
		type(send, R.id.send_content, text);
		click(send, R.id.face_btn);
		ViewPager faces = (ViewPager) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The emoticon pager may not have laid out its pages yet; in that case the first page is
		// built through the adapter.
		GridView page = (GridView) (faces.getChildCount() > 0 ? faces.getChildAt(0) : faces.getAdapter().instantiateItem(faces, 0));
		// Choosing the first emoticon appends its code to the text.
		page.performItemClick(page, 0, 0);
		assertEquals(text + "[/呵呵]", text(send, R.id.send_content));

		Intent pick = pickPhoto(send, R.id.btn_pick_photo);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the gallery request with a file Uri, as a gallery app does.
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
		assertEquals(View.VISIBLE, send.findViewById(R.id.send_dynamic_delete_pic).getVisibility());
		// posted between three and four in the afternoon, wherever the test runs
		TimeZone zone = TimeZone.getDefault();
		// Finds the UTC offset at which the local hour is now 15. For example, at 10 UTC the shift
		// is (15 - 10 + 24) % 24 = 5, giving GMT+5; at 20 UTC it is 19, above 12, giving GMT-5.
		int shift = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(shift > 12 ? "GMT-" + (24 - shift) : "GMT+" + shift));
		String hour;
		try {
			send(feeds, send);
			// The hour is taken while the shifted zone is still set, so it matches how the post's
			// time is formatted.
			hour = new SimpleDateFormat("yyyy-MM-dd HH:").format(new Date());
		} finally {
			// Restores the default zone even if sending fails, so later tests are not affected.
			TimeZone.setDefault(zone);
		}

		DynamicVO top = shown(feeds).get(0);
		assertEquals(text + "[/呵呵]", top.getContent());
		assertTrue(top.getAddtime(), top.getAddtime().startsWith(hour));
		assertTrue(top.getPic_url(), top.getPic_url().startsWith(base() + "/uploads/files/") && top.getPic_url().endsWith(".jpg"));
		// The uploaded picture can actually be downloaded.
		assertTrue(fetch(top.getPic_url()).length > 0);

		click(feeds, R.id.dynamic_back_find);
		DynamicActivity again = openFeeds(next(feeds, PlatformMainActivity.class));
		waitFor("the cached post", () -> find(again, text + "[/呵呵]") != null);
		// The cached entry has the same id as the post the server returned.
		assertEquals(top.getId(), find(again, text + "[/呵呵]").getId());
	}

	@Test
	public void postWithACameraPictureUploadsTheShot() throws Exception {
		DynamicActivity feeds = openFeeds();
		SendDynamicActivity send = compose(feeds);
		type(send, R.id.send_content, "现场拍摄");
		Intent camera = pickPhoto(send, R.id.btn_take_photo);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera app writes the shot where EXTRA_OUTPUT says and returns no data
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the shot to the path named in EXTRA_OUTPUT, as a camera app does.
		write(new File(out.getPath()), jpeg(1280, 960));
		shadowOf(send).receiveResult(camera, Activity.RESULT_OK, null);
		// the gallery opened again and left without a choice keeps the shot
		shadowOf(send).receiveResult(pickPhoto(send, R.id.btn_pick_photo), Activity.RESULT_CANCELED, null);
		send(feeds, send);

		DynamicVO top = shown(feeds).get(0);
		assertEquals("现场拍摄", top.getContent());
		assertTrue(top.getPic_url(), top.getPic_url().endsWith(".jpg"));
		byte[] sent = fetch(top.getPic_url());
		// A 1280-pixel shot arrives on the server 640 pixels wide, so the picture is scaled down
		// before it is uploaded.
		assertEquals(640, android.graphics.BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
	}

	@Test
	public void aPictureThatCannotBeUploadedKeepsThePostBack() throws Exception {
		DynamicActivity feeds = openFeeds();
		SendDynamicActivity send = compose(feeds);
		String content = "没拍成" + System.nanoTime();
		type(send, R.id.send_content, content);
		// the camera reports success but wrote no file
		shadowOf(send).receiveResult(pickPhoto(send, R.id.btn_take_photo), Activity.RESULT_OK, null);
		// The dialog seen before the click lets the wait tell the new wait dialog apart from older
		// ones.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		click(send, R.id.send_dynamic_send_btn);
		// the wait dialog comes and goes
		waitFor("the upload to fail", () -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(send.isFinishing());
		// The post is not on the server's list of the platform's latest 100 feeds.
		assertFalse(post("/message/orgMessage", "org_id", "1", "pageSize", "100").contains(content));
	}

	@Test
	public void anEmptyPostIsRefusedOnTheScreen() {
		DynamicActivity feeds = openFeeds();
		SendDynamicActivity send = compose(feeds);
		click(send, R.id.send_dynamic_send_btn);
		confirm("请填写您的新鲜事");
		assertFalse(send.isFinishing());
	}

	private ShowDynamicInfoActivity openFeed(DynamicActivity feeds, String content) {
		waitFor("the feed " + content, () -> find(feeds, content) != null);
		// Tapping the row's content view opens the feed's page.
		row(feeds, content).findViewById(R.id.dynamic_item_con).performClick();
		return next(feeds, ShowDynamicInfoActivity.class);
	}

	private static List<ZFPLVO> replies(ShowDynamicInfoActivity a, int list) {
		return items((ListView) a.findViewById(list), ZFPLVO.class);
	}

	@Test
	public void feedPageShowsCommentsAndForwardsAndTakesALikeAForwardAndAComment() throws Exception {
		String content = "征期提醒" + System.nanoTime();
		String id = feed("1", "1002", content, "");
		// The pid is the feed's own id, making this a comment on the feed itself.
		post("/message/save_comment_message", "org_id", "1", "user_id", "1005", "to_user_id", "1002", "content", "收到", "message_id", id,
				"pid", id);
		post("/message/save_zhuanfa_message", "user_id", "1001", "turn_message_id", id, "content", "扩散", "receiver_id", "1", "ID", "1001",
				"org_id", "1");
		DynamicActivity feeds = openFeeds();
		ShowDynamicInfoActivity page = openFeed(feeds, content);
		assertEquals("张明", text(page, R.id.show_dynamic_info_name));
		assertEquals("1转发", text(page, R.id.zhuanfa_num2));
		assertEquals("1评论", text(page, R.id.show_dynamic_info_saying_nums));
		waitFor("the comments", () -> replies(page, R.id.all_saying_list_view).size() == 1);
		assertEquals("收到", replies(page, R.id.all_saying_list_view).get(0).getContent());
		waitFor("the forwards", () -> replies(page, R.id.all_zhuanfa_list_view).size() == 1);
		assertEquals("张伟", replies(page, R.id.all_zhuanfa_list_view).get(0).getUsername());

		click(page, R.id.show_dynamic_info_zan_btn);
		// Polls the server's like check for this user and feed until the like has been stored.
		waitFor("the like", () -> post("/message/ifPraiseMessage", "user_id", "1004", "message_id", id).startsWith("0000"));
		// A second like on the same page is refused on the screen.
		click(page, R.id.show_dynamic_info_zan_btn);
		confirm("已赞");

		click(page, R.id.show_dynamic_info_zhuanfa_btn);
		type(page, R.id.show_dynamic_info_input_content, "转给大家");
		click(page, R.id.show_dynamic_info_send_btn);
		confirm("转发成功");
		assertEquals("2转发", text(page, R.id.zhuanfa_num2));
		// On this page the new forward is added after the existing one, at index 1.
		assertEquals("转给大家", replies(page, R.id.all_zhuanfa_list_view).get(1).getContent());

		click(page, R.id.show_dynamic_info_pinlun_btn);
		type(page, R.id.show_dynamic_info_input_content, "说得好");
		click(page, R.id.show_dynamic_info_send_btn);
		confirm("评论成功");
		assertEquals("2评论", text(page, R.id.show_dynamic_info_saying_nums));

		// the server has both: a new visit lists them
		page.finish();
		ShowDynamicInfoActivity again = openFeed(feeds, content);
		waitFor("the new comment", () -> replies(again, R.id.all_saying_list_view).size() == 2);
		// On a new visit the server lists the newest comment and forward first.
		assertEquals("说得好", replies(again, R.id.all_saying_list_view).get(0).getContent());
		waitFor("the new forward", () -> replies(again, R.id.all_zhuanfa_list_view).size() == 2);
		assertEquals("转给大家", replies(again, R.id.all_zhuanfa_list_view).get(0).getContent());
	}

	@Test
	public void anEmptyCommentIsRefusedOnTheScreen() throws Exception {
		String content = "空评论" + System.nanoTime();
		feed("1", "1002", content, "");
		ShowDynamicInfoActivity page = openFeed(openFeeds(), content);
		click(page, R.id.show_dynamic_info_pinlun_btn);
		click(page, R.id.show_dynamic_info_send_btn);
		confirm("评论内容不能为空");
	}

	@Test
	public void aLikeTheServerRefusesShowsTheServersMessage() throws Exception {
		String content = "已赞过" + System.nanoTime();
		String id = feed("1", "1002", content, "");
		// liked before, from another device
		post("/message/save_praise?org_id=1&user_id=1004&message_id=" + id + "&to_user_id=1002");
		ShowDynamicInfoActivity page = openFeed(openFeeds(), content);
		click(page, R.id.show_dynamic_info_zan_btn);
		confirm("您已经赞过了");
	}

	@Test
	public void deletingOwnFeedRemovesThatFeedFromListCacheAndServerAfterTheListChanged() throws Exception {
		String tag = "删除" + System.nanoTime();
		// Posted under the same id that the like check above uses for the logged-in user, so these
		// rows show a delete button.
		feed("1", "1004", tag + "A", "");
		feed("1", "1004", tag + "B", "");
		DynamicActivity feeds = openFeeds();
		waitFor("own feeds", () -> find(feeds, tag + "A") != null);
		// The row view is built before the new post moves every item down by one; deleting through
		// it must still remove A.
		View rowA = row(feeds, tag + "A");
		assertEquals(View.VISIBLE, rowA.findViewById(R.id.dynamic_item_delete_btn).getVisibility());

		// a new post goes on top before the delete is tapped
		SendDynamicActivity send = compose(feeds);
		type(send, R.id.send_content, tag + "C");
		send(feeds, send);
		assertEquals(tag + "C", shown(feeds).get(0).getContent());

		rowA.findViewById(R.id.dynamic_item_delete_btn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Accepts the delete confirmation dialog.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the list", () -> true);
		assertEquals(null, find(feeds, tag + "A"));
		assertTrue(find(feeds, tag + "B") != null && find(feeds, tag + "C") != null);
		// Waits until the server's list of the latest 100 feeds no longer has A.
		waitFor("the server", () -> !post("/message/orgMessage", "org_id", "1", "pageSize", "100").contains(tag + "A"));
		click(feeds, R.id.dynamic_back_find);
		DynamicActivity again = openFeeds(next(feeds, PlatformMainActivity.class));
		// The cache reopened afterwards still has B but not A.
		waitFor("the cache", () -> find(again, tag + "B") != null);
		assertEquals(null, find(again, tag + "A"));
	}

	@Test
	public void pictureViewerShowsTheFeedsPictureLarge() throws Exception {
		DynamicActivity feeds = openFeeds();
		SendDynamicActivity send = compose(feeds);
		String content = "看大图" + System.nanoTime();
		type(send, R.id.send_content, content);
		Intent camera = pickPhoto(send, R.id.btn_take_photo);
		// An 800 by 600 shot written to the camera's output path.
		write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg(800, 600));
		shadowOf(send).receiveResult(camera, Activity.RESULT_OK, null);
		send(feeds, send);

		GridView pics = (GridView) row(feeds, content).findViewById(R.id.dynamic_show_all_pics);
		pics.performItemClick(pics, 0, 0);
		PicShowActivity viewer = next(feeds, PicShowActivity.class);
		Gallery gallery = (Gallery) viewer.findViewById(R.id.show_pic_activity_gallery);
		waitFor("the gallery", () -> gallery.getAdapter() != null);
		assertEquals(1, gallery.getAdapter().getCount());
		ImageView big = (ImageView) gallery.getAdapter().getView(0, null, gallery);
		// The viewer shows the picture 640 pixels wide, the size of the uploaded copy, not of the
		// 800-pixel shot.
		waitFor("the large picture", () -> big.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth() == 640);
	}
}
