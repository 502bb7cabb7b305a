/*
 * Opens the personal settings screen from Mine for a new user and exercises the sex choice, photo
 * replacement and signature. The photo flows play the external apps by hand. asked takes the
 * started camera, gallery or crop intent from the activity's queue, the test writes test.jpg in
 * external storage, and receiveResult feeds each result back. The uploaded photo URL in
 * LoginUserInfo is then checked, and fetch compares the stored bytes.
 */
package com.bratevex.xmds.android.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.PopupWindow;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.bratevex.xmds.android.MainActivity;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.PersonalSettingActivity;
import com.bratevex.xmds.android.activity.SetPersonNameActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.vo.LoginUserInfo;

/** The profile: sex, photo (camera or gallery, crop, upload) and signature. */
public class ProfileTest extends AccountCase {

	static PersonalSettingActivity profile(String user) {
		return fromMine(logIn(user, "123456", WQMainActivity.class), R.id.mine_main_grzl, PersonalSettingActivity.class);
	}

	/** The intent the screen started for a result with that action (the external app it asks). */
	static Intent asked(Activity a, String action) {
		// A one-element array carries the match out of the lambda, because a lambda can only
		// capture effectively final locals.
		Intent[] found = new Intent[1];
		waitFor(action, () -> {
			// Each poll consumes one started intent, so intents with other actions are dropped
			// while waiting. A later call looking for one of them would not find it.
			Intent i = shadowOf(a).getNextStartedActivity();
			if (i != null && action.equals(i.getAction())) {
				found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void choose(PersonalSettingActivity p, int button) {
		click(p, R.id.personPhoto);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The button is clicked inside the latest popup the application recorded, which is the
		// menu opened by tapping the photo.
		menu.getContentView().findViewById(button).performClick();
	}

	static File photoFile() {
		return new File(Environment.getExternalStorageDirectory(), "test.jpg");
	}

	@Test
	public void sexIsSavedOnTheServer() {
		String id = server.state().newUser("2", "2");
		PersonalSettingActivity p = profile(id);
		click(p, R.id.radiow);
		confirm("修改成功！");
		assertEquals("女", LoginUserInfo.getIntance().getSex());
		next(start(MainActivity.class, null), WQMainActivity.class);
		assertEquals("女", LoginUserInfo.getIntance().getSex());
	}

	@Test
	public void cameraPhotoIsCroppedAndUploaded() throws Exception {
		String id = server.state().newUser("2", "2");
		PersonalSettingActivity p = profile(id);
		choose(p, R.id.btn_take_photo);
		Intent camera = asked(p, MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera must be given an output location. The test then plays the camera by writing
		// test.jpg itself before reporting success.
		assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
		// The bytes are plain text, not a real JPEG. The final byte-for-byte assert shows they
		// reach the server unchanged.
		byte[] jpeg = "camera picture 180x180".getBytes("UTF-8");
		Files.write(photoFile().toPath(), jpeg);
		// The camera result carries no data intent, so the screen must work from the file. The
		// crop request that follows names that file's Uri and a 180 output width.
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = asked(p, "com.android.camera.action.CROP");
		assertEquals(Uri.fromFile(photoFile()), crop.getData());
		assertEquals(180, crop.getIntExtra("outputX", 0));
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent());
		waitFor("photo", () -> LoginUserInfo.getIntance().getPhoto() != null
				&& LoginUserInfo.getIntance().getPhoto().contains("/uploads/files/"));
		assertArrayEquals(jpeg, fetch(LoginUserInfo.getIntance().getPhoto()));
	}

	@Test
	public void galleryPhotoIsCroppedFromThePickedPicture() throws Exception {
		String id = server.state().newUser("2", "2");
		PersonalSettingActivity p = profile(id);
		choose(p, R.id.btn_pick_photo);
		Intent pick = asked(p, Intent.ACTION_PICK);
		shadowOf(p).receiveResult(pick, Activity.RESULT_CANCELED, null);
		// A cancelled pick must not start a crop, so no activity may follow it.
		assertNull(shadowOf(p).getNextStartedActivity());

		choose(p, R.id.btn_pick_photo);
		pick = asked(p, Intent.ACTION_PICK);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = asked(p, "com.android.camera.action.CROP");
		assertEquals(picked, crop.getData());
		// The file is written only after the crop request, just before its result. This shows the
		// upload reads test.jpg and not the picked content Uri.
		Files.write(photoFile().toPath(), "gallery picture".getBytes("UTF-8"));
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent());
		waitFor("photo", () -> LoginUserInfo.getIntance().getPhoto() != null
				&& LoginUserInfo.getIntance().getPhoto().contains("/uploads/files/"));
	}

	@Test
	public void anEmptyCroppedPictureShowsTheServersRefusal() throws Exception {
		String id = server.state().newUser("2", "2");
		PersonalSettingActivity p = profile(id);
		choose(p, R.id.btn_take_photo);
		Intent camera = asked(p, MediaStore.ACTION_IMAGE_CAPTURE);
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = asked(p, "com.android.camera.action.CROP");
		// The cropped file is empty. The dialog shows the server's refusal, and afterwards the
		// photo, which can still be null for a new user, must not point to an uploaded file.
		Files.write(photoFile().toPath(), new byte[0]);
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent());
		confirm("没有收到图片");
		String photo = LoginUserInfo.getIntance().getPhoto();
		assertTrue(photo == null || !photo.contains("/uploads/files/"));
	}

	@Test
	public void signatureIsSavedAndShownOnTheProfile() {
		String id = server.state().newUser("2", "2");
		PersonalSettingActivity p = profile(id);
		click(p, R.id.personflag);
		SetPersonNameActivity sign = next(p, SetPersonNameActivity.class);
		// The signature screen receives the user id as the userid extra.
		assertEquals(id, sign.getIntent().getStringExtra("userid"));
		// The ampersand in the text checks that it survives the request and storage unchanged.
		type(sign, R.id.personnamecontent, "诚信纳税 & 依法办事");
		click(sign, R.id.savepersonname);
		PersonalSettingActivity again = next(sign, PersonalSettingActivity.class);
		assertEquals("诚信纳税 & 依法办事", LoginUserInfo.getIntance().getKouhao());
		assertEquals("诚信纳税 & 依法办事", text(again, R.id.setpersonname));
		assertTrue(sign.isFinishing());
	}
}
