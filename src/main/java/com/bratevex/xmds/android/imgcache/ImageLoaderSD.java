/*
 * Loads images into ImageViews through a shared in-memory LRU cache. On a miss, one of three
 * shared worker threads reads a local file, the disk cache or the network, decodes it and posts
 * the result to the main thread. The requests map keeps each view's latest key, so a late result
 * for a recycled row is dropped. Thumbnails and full images use different keys and sizes.
 */
package com.bratevex.xmds.android.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.bratevex.im.IMConstant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：内存缓存 -> SD卡缓存(FileManager.getSaveFilePath()+文件名) -> 网络。
 * 在后台线程读取，在UI线程设置到ImageView；url为空时不做任何事。
 */
public class ImageLoaderSD {

	private static final int THUMB_SIZE = 400;
	/**
	 * Capacity is counted in bytes: one eighth of the maximum heap, capped at 16 MB. For example,
	 * a 64 MB heap gives 8 MB.
	 */
	private static final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, 16 * 1024 * 1024)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	//每个ImageView最后一次请求的地址，防止复用的行显示旧图
	private static final Map<ImageView, String> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private Context cxt;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoaderSD(Context cxt) {
		this.cxt = cxt;
	}

	/**
	 * 加载图片
	 * @param url 图片地址；相对路径按IM文件服务器地址补全
	 * @param imageView 目标
	 * @param isSend 是否本人发送的图片（与其他图片同样处理）
	 * @param isThumb true：按缩略图尺寸解码；false：原图
	 */
	public void loadImage(String url, final ImageView imageView, boolean isSend, boolean isThumb) {
		if (imageView == null) {
			return;
		}
		if (url == null || url.trim().length() == 0 || "null".equals(url)) {
			// Clears any pending request, so an earlier load cannot fill this view later.
			requests.remove(imageView);
			return;
		}
		final String fullUrl = fullUrl(url.trim());
		// The #t suffix keeps thumbnail and full-size decodes of the same address apart in the
		// memory cache.
		final String key = fullUrl + (isThumb ? "#t" : "");
		requests.put(imageView, key);
		Bitmap cached = memCache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		final boolean thumb = isThumb;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(fullUrl, thumb);
				if (bitmap == null) {
					return;
				}
				memCache.put(key, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The bitmap is shown only if the view still wants this key, but it stays
						// cached either way.
						if (key.equals(requests.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private String fullUrl(String url) {
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")) {
			return url;
		}
		if (url.startsWith("www.")) {
			return "http://" + url;
		}
		// An absolute path counts as local only when the file exists. Otherwise it is treated as a
		// server path, and its leading slash is dropped.
		if (url.startsWith("/") && new File(url).exists()) {
			return url;
		}
		return IMConstant.IM_FILE_HTTP_PATH_PREFIX + (url.startsWith("/") ? url.substring(1) : url);
	}

	private Bitmap load(String url, boolean thumb) {
		try {
			if (url.startsWith("/")) {
				return decode(new File(url), thumb);
			}
			// The disk cache name is the last path segment without its query, e.g.
			// .../img/a.jpg?v=2 gives a.jpg. An empty name turns the disk cache off.
			String name = url.substring(url.lastIndexOf("/") + 1);
			int q = name.indexOf('?');
			if (q >= 0) {
				name = name.substring(0, q);
			}
			File file = name.length() > 0 ? new File(FileManager.getSaveFilePath() + name) : null;
			if (file != null && file.exists() && file.length() > 0) {
				Bitmap bitmap = decode(file, thumb);
				if (bitmap != null) {
					return bitmap;
				}
			}
			// Reached when there is no cached file or it did not decode, so the image is fetched
			// again.
			byte[] data = download(url);
			if (data == null) {
				return null;
			}
			if (file != null) {
				try {
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(data);
					fos.close();
				} catch (Exception e) {
					//缓存失败不影响显示
				}
			}
			// Decoded from the downloaded bytes rather than the file, so the image still shows if
			// the cache write failed.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			opts.inSampleSize = sample(opts, thumb);
			opts.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap decode(File file, boolean thumb) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		opts.inSampleSize = sample(opts, thumb);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	}

	private int sample(BitmapFactory.Options opts, boolean thumb) {
		int sample = 1;
		if (thumb) {
			int longSide = Math.max(opts.outWidth, opts.outHeight);
			// Doubles while the long side would stay at least THUMB_SIZE. For 1600 px this gives
			// 2, then 4 (1600/4 = 400), and stops at 8, so the decode is 400 px; 3000 px also
			// gives 4, so 750 px.
			while (longSide / (sample * 2) >= THUMB_SIZE) {
				sample *= 2;
			}
		}
		return sample;
	}

	private byte[] download(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			return bos.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
