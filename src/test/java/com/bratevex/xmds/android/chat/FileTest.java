/*
 * Covers sending and receiving files and pictures in group chat 101. Outgoing pictures come from
 * the gallery or the camera through the picture popup, and outgoing files come through
 * FileUploadCheckView. Each is checked against the MULTIPART MSG01 that peer 1005 receives, the
 * bytes the file store holds under the packet's title path, and the wq_message row marked sent.
 * For a received file, the test checks that it is downloaded next to an existing file of the same
 * name without overwriting it, and that tapping a received picture opens PicShowActivity with its
 * HTTP path.
 */
package com.bratevex.xmds.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.bratevex.im.IMConstant;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.PicShowActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.command.FileInfo;
import com.bratevex.xmds.android.command.FileUploadCheckView;

public class FileTest extends ChatCase {

	/**
	 * Fills n bytes with the low eight bits of i * 7, so every file differs from a run of zeros
	 * and a wrong byte offset fails the comparison; for example i = 37 gives 259, stored as 3.
	 */
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 7);
		}
		return b;
	}

	/** The texts the row's progress view shows, as they come. */
	private static List<String> progressOf(View row, int id) {
		// Only changes made after the listener is attached are recorded, so the caller must attach
		// it before the progress it wants to see. The list is filled on whatever thread sets the
		// text.
		List<String> seen = new ArrayList<String>();
		((TextView) row.findViewById(id)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void onTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void afterTextChanged(Editable s) {
				seen.add(s.toString());
			}
		});
		return seen;
	}

	/** The progress texts came in the order given: rising percentages, then the clearing "". */
	private static void assertInOrder(List<String> progress) {
		List<String> ordered = new ArrayList<String>(progress);
		// The sort key is the number before "%", and the empty text sorts last as 101. The sort is
		// stable, so equal percentages may repeat. For example, ["10%", "100%", ""] passes, while
		// ["50%", "20%"] sorts to a different list and fails.
		ordered.sort(Comparator.comparingInt(p -> p.isEmpty() ? 101 : Integer.parseInt(p.replace("%", ""))));
		assertEquals(ordered, progress);
	}

	/** The stored path named in the message's title, and the bytes the file store serves there. */
	private static byte[] served(String packet) throws Exception {
		// The offset of 7 is the length of "<Title>". The path between the tags is resolved under
		// the file store's upload directory.
		String path = packet.substring(packet.indexOf("<Title>") + 7, packet.indexOf("</Title>"));
		return Files.readAllBytes(new File(im.uploadDir(), path).toPath());
	}

	/** From the chat screen's picture button, the popup's button (camera or gallery): the intent the screen asks. */
	private static Intent askForPicture(GroupTalkActivity chat, int button) {
		// The picture button sits in the panel that other_func_btn opens, so both clicks are
		// needed in this order.
		click(chat, R.id.other_func_btn);
		click(chat, R.id.message_pic_btn);
		// The picker is a popup window rather than an activity, so its button is reached through
		// the latest popup the application shows.
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		picker.getContentView().findViewById(button).performClick();
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	/** The picture is uploaded, reaches the group 101 member as a file message, and is stored as sent. */
	private static void reachesGroup101(ImPeer li, byte[] shot) throws Exception {
		// The filter skips text messages that may arrive first and waits up to 8 seconds for the
		// upload's file message.
		String got = li.receive("MSG01", 8000, t -> t.contains("MULTIPART"));
		// The title must start with "im/", the folder under the upload directory that served()
		// reads from.
		assertTrue(got, got.contains("<Range>101</Range>") && got.contains("<Title>im/"));
		assertTrue(Arrays.equals(shot, served(got)));
		// The row is matched by its picture placeholder content and by file_type jpg, and must be
		// marked issend='1'.
		waitFor("photo stored as sent", () -> !rows("select id from wq_message where content='[图片]' and issend='1' and file_type='jpg'").isEmpty());
	}

	@Test
	public void aPhotoAndAFileAreUploadedWithProgressAndReachTheGroup() throws Exception {
		WQMainActivity shell = logInOnline("zhangwei");
		try (ImPeer li = new ImPeer(im, "1005", "")) {
			GroupTalkActivity chat = openGroupChat(shell, "101");
			// The gallery: the picker answers with the chosen picture's address.
			File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/p1.jpg");
			// The DCIM folder may not exist in the test's external storage, so it is created
			// before the write.
			photo.getParentFile().mkdirs();
			byte[] shot = bytes(3000);
			Files.write(photo.toPath(), shot);
			Intent gallery = askForPicture(chat, R.id.btn_pick_photo);
			assertEquals(Intent.ACTION_PICK, gallery.getAction());
			// The gallery answers with a file Uri of the photo. The chat screen reads it from
			// there and uploads it.
			shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
			reachesGroup101(li, shot);

			// A file from the file picker.
			File report = new File(Environment.getExternalStorageDirectory(), "报表.xls");
			byte[] data = bytes(5000);
			Files.write(report.toPath(), data);
			click(chat, R.id.other_func_btn);
			click(chat, R.id.message_file_btn);
			FileUploadCheckView picker2 = next(chat, FileUploadCheckView.class);
			ListView files = (ListView) picker2.findViewById(R.id.fileselect_lsit);
			// The picker lists every file in external storage, so the report is found by name. The
			// row is clicked with a null view because only the position matters.
			for (int i = 0; i < files.getAdapter().getCount(); i++) {
				if ("报表.xls".equals(((FileInfo) files.getAdapter().getItem(i)).getFileName())) {
					files.performItemClick(null, i, i);
				}
			}
			click(picker2, R.id.fileselect_send);
			// The picker finishes with this result code, not RESULT_OK. The same code and the
			// picker's result intent are then handed to the chat as the answer to the request it
			// started.
			assertEquals(20147, shadowOf(picker2).getResultCode());
			shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, 20147, shadowOf(picker2).getResultIntent());
			// The upload's progress waits on the main looper while the screen draws the row with the message's id.
			long end = System.currentTimeMillis() + 5000;
			// The loop only sleeps, so nothing here runs the main looper. After 5 seconds it gives
			// up without failing and the row is drawn anyway.
			while (rows("select id from wq_message where file_name='报表.xls'").isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			// The row is drawn and watched before the upload's queued progress texts are applied
			// to it, so the percentages are all recorded.
			List<String> progress = progressOf(drawNow(chat, "报表.xls"), R.id.msg_loading_text);
			String got = li.receive("MSG01", 8000, t -> t.contains("MULTIPART") && t.contains(".xls</Title>"));
			assertTrue(Arrays.equals(data, served(got)));
			waitFor("file stored as sent", () -> !rows("select id from wq_message where file_name='报表.xls' and issend='1'").isEmpty());
			// The sent flag and the last percentage are set separately, so both are awaited before
			// the order is checked.
			waitFor("progress", () -> progress.contains("100%"));
			assertInOrder(progress);
			assertTrue(texts(chatRow(chat, "报表.xls")), texts(chatRow(chat, "报表.xls")).contains("已发送"));
		}
	}

	@Test
	public void aPictureTakenWithTheCameraIsUploadedAndReachesTheGroup() throws Exception {
		WQMainActivity shell = logInOnline("zhangwei");
		try (ImPeer li = new ImPeer(im, "1005", "")) {
			GroupTalkActivity chat = openGroupChat(shell, "101");
			Intent camera = askForPicture(chat, R.id.btn_take_photo);
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			// The camera writes its picture where the screen asked and answers with no data.
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// A real 16 by 12 JPEG is made so that the chat screen can read the camera's file as a
			// picture.
			Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The output Uri given to the camera is a media store entry; its DATA column holds the
			// file path that the camera would write.
			try (Cursor c = chat.getContentResolver().query(output, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
				assertTrue(output.toString(), c.moveToFirst());
				Files.write(new File(c.getString(0)).toPath(), jpeg.toByteArray());
			}
			// No result data, as a camera writing to EXTRA_OUTPUT answers; the screen must read
			// the picture from the output it asked for.
			shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
			reachesGroup101(li, jpeg.toByteArray());
		}
	}

	@Test
	public void aReceivedFileIsDownloadedBesideOneOfTheSameNameAndAReceivedPictureOpens() throws Exception {
		// A random name keeps runs from finding each other's files in the upload and download
		// folders.
		String name = "n" + UUID.randomUUID().toString().substring(0, 8) + ".txt";
		byte[] data = bytes(4000);
		File stored = new File(im.uploadDir(), "im/" + name);
		stored.getParentFile().mkdirs();
		Files.write(stored.toPath(), data);
		// A .png beside the text file in the store is used for the received-picture half of the
		// test.
		Files.write(new File(im.uploadDir(), "im/" + name.replace(".txt", ".png")).toPath(), bytes(200));
		WQMainActivity shell = logInOnline("zhangwei");
		File old = new File(Environment.getExternalStorageDirectory(), "weiqun/download/" + name);
		old.getParentFile().mkdirs();
		// A file of the same name already sits in the download folder, so the download must choose
		// another name and leave this one untouched.
		Files.write(old.toPath(), "旧文件".getBytes(StandardCharsets.UTF_8));
		try (ImPeer li = new ImPeer(im, "1005", "")) {
			GroupTalkActivity chat = openGroupChat(shell, "101");
			li.sendFile("101", UUID.randomUUID().toString(), "im/" + name);
			View row = drawnRow(chat, name);
			List<String> progress = progressOf(row, R.id.receiver_loading_text);
			TextView state = (TextView) row.findViewById(R.id.receive_message_file_state);
			assertEquals("点击接收", state.getText().toString());
			// Downloading needs mounted external storage, so the state is set before the tap that
			// starts it.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			state.performClick();
			waitFor("received", () -> "接收成功".equals(state.getText().toString()));
			assertTrue(progress.toString(), progress.contains("100%"));
			assertInOrder(progress);
			// The new copy takes "(1)" before the extension, so n1234abcd.txt is saved as
			// n1234abcd(1).txt.
			File saved = new File(old.getParentFile(), name.replace(".txt", "(1).txt"));
			assertTrue(Arrays.equals(data, Files.readAllBytes(saved.toPath())));
			assertEquals("旧文件", new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
			// The stored row's isupload flag becomes "1" once the file has been received.
			assertEquals("1", rows("select isupload from wq_message where file_name=?", name).get(0)[0]);

			String pic = "im/" + name.replace(".txt", ".png");
			li.sendFile("101", UUID.randomUUID().toString(), pic);
			// The file row is at index 0, so the picture row is the second one.
			waitFor("picture row", () -> chatRows(chat).size() == 2);
			View picRow = chatRows(chat).get(1);
			assertEquals(View.VISIBLE, picRow.findViewById(R.id.receive_pic_show).getVisibility());
			picRow.findViewById(R.id.receive_message_pic).performClick();
			PicShowActivity show = next(chat, PicShowActivity.class);
			// The viewer gets the HTTP file prefix joined with the store path, not a local file.
			assertEquals(IMConstant.IM_FILE_HTTP_PATH_PREFIX + pic, show.getIntent().getStringExtra("urls"));
		}
	}
}
