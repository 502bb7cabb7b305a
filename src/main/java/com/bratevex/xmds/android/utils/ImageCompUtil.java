/*
 * Makes a smaller JPEG copy of an image for upload. It first decodes at a power-of-two sample
 * size, then scales exactly so the long side is at most maxSize, and writes the result at quality
 * 80 into a fixed folder.
 */
package com.bratevex.xmds.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bratevex.xmds.android.imgcache.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩：生成上传用的缩略图
 */
public class ImageCompUtil {

	/**
	 * 把图片缩小到长边不超过maxSize像素，存为JPEG，返回新文件路径
	 * 文件放在 weiqun/upload/ 下，文件名沿用原图名（扩展名改为.jpg）
	 */
	public String getThumbUploadPath(String srcPath, int maxSize) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Reads only the size; decodeFile returns null in this mode, so the check uses outWidth
		// and outHeight.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		if (!new File(srcPath).isFile() || opts.outWidth <= 0 || opts.outHeight <= 0) {
			throw new IOException("无法读取图片：" + srcPath);
		}
		int longSide = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		// Finds the largest power of two that keeps the long side at least maxSize: for 4000 px
		// and 800, 2000 and 1000 pass and 500 fails, so sample is 4.
		while (longSide / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
		if (bitmap == null) {
			throw new IOException("无法读取图片：" + srcPath);
		}
		longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// The sampled decode can still be too large (1000 px above); 800/1000 = 0.8 brings the
		// long side to 800, with each side at least 1.
		if (longSide > maxSize) {
			float scale = (float) maxSize / longSide;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}
		File dir = new File(CommonUtil.getRootFilePath() + "weiqun/upload/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String name = new File(srcPath).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading-dot name whole: .png becomes .png.jpg.
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		File out = new File(dir, name + ".jpg");
		FileOutputStream fos = new FileOutputStream(out);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
		} finally {
			fos.close();
			bitmap.recycle();
		}
		return out.getAbsolutePath();
	}
}
