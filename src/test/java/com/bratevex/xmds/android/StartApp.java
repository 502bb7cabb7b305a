/*
 * Boots the app under Robolectric from MainActivity and follows each activity it starts until none
 * is started for three seconds. It then prints the class and visible texts of the screen it
 * reached and renders that screen to a PNG. The inherited server, im and sft fields have their
 * ports printed first, so the running services can also be reached by hand.
 */
package com.bratevex.xmds.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the stand-ins, then the launcher under Robolectric; follows the screens the app
 * starts until it settles, prints the one it reached and writes a picture of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("main server http://127.0.0.1:" + server.port() + ", web pages on " + server.topicPort()
				+ ", IM udp " + im.msgPort() + "/" + im.filePort() + " http " + im.httpPort() + ", sft " + sft.port());
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The quiet deadline is pushed back three seconds each time a new screen is built, so the
		// loop ends only after three seconds with no launch. For example, a screen that starts the
		// next one after one second gives about four seconds in all.
		long quiet = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < quiet) {
			waitFor("the app", () -> true);
			Intent next = shadowOf(screen).getNextStartedActivity();
			// An intent without a component, such as an implicit view request, is skipped because
			// no activity class can be built from it.
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				// Only the newest screen is followed. Earlier screens stay created but are not
				// checked again for started activities.
				screen = Robolectric.buildActivity(type, next).setup().get();
				quiet = System.currentTimeMillis() + 3000;
			}
			Thread.sleep(50);
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen reached: " + screen.getClass().getName());
		System.out.println(texts(root));
		// The decor view is measured and laid out at exactly 480x800 before drawing, so the
		// drawing has a fixed size that matches the bitmap created below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory. The target folder must already exist, or
		// FileOutputStream throws.
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}
}
