/*
 * Gives the feed, letter, calendar and web page tests a mounted memory card before each test, so
 * pictures can be written to external storage. It also provides direct requests that post feeds as
 * other users, and a generator of real JPEG bytes together with a writer that puts them on the
 * card.
 */
package com.bratevex.xmds.android.feeds;


import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import com.bratevex.xmds.android.AppTestCase;

/** What the feed, letter, calendar and web page tests share: a device with a memory card, and the server's other users. */
public abstract class FeedsCase extends AppTestCase {

	@Before
	public void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A feed another member posts; returns its id. */
	static String feed(String org, String user, String content, String pic) throws Exception {
		String reply = post("/message/save_message", "org_id", org, "user_id", user, "pic_url", pic, "content", content,
				"receiver_id", org);
		// The id is whatever follows the first comma of the reply; a reply with no comma would
		// come back whole, because indexOf gives -1.
		return reply.substring(reply.indexOf(',') + 1);
	}

	/** A small real JPEG, as a camera or the gallery holds it. */
	static byte[] jpeg(int w, int h) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// Red rises with x, green with y, and blue stays at 0x40; for example, x = w/2
				// gives red 127, so the image is not a flat colour.
				img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x40);
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}

	static File write(File f, byte[] data) throws Exception {
		// Creates any missing folders first, such as DCIM/Camera on a freshly mounted card.
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), data);
		return f;
	}
}
