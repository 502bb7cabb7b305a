/*
 * Shrinks any bitmap passed to setImageBitmap so it fits the screen size measured when the view
 * was built, then shows the result. zoom picks target dimensions from how the bitmap compares with
 * the screen, and compressBySize re-encodes the bitmap and decodes it again with a subsampling
 * factor. The view must be created with an Activity context, because init reads the display
 * through it.
 */
package com.bratevex.xmds.android.command;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

//放大缩小的工具类
public class ZoomInOutImageView extends ImageView {

	private int screenWidth;
	private int screenHeight;
	private Context cxt;
	public ZoomInOutImageView(Context context) {
		super(context);
		this.cxt = context;
		init();
	}

	public ZoomInOutImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.cxt = context;
		init();
	}

	public ZoomInOutImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.cxt = context;
		init();
	}
	
	/**
	 * Runs once from each constructor, so screenWidth and screenHeight keep the size seen at
	 * creation. The cast throws ClassCastException when the context is not an Activity.
	 */
	public void init(){	
	    screenWidth = ((Activity)cxt).getWindow().getWindowManager().getDefaultDisplay().getWidth();
	    screenHeight = ((Activity)cxt).getWindow().getWindowManager().getDefaultDisplay().getHeight();
	}
	/**
	 * 设置图片前先按屏幕大小缩放
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		//缩放图片
		Bitmap b = zoom(bm);
		super.setImageBitmap(b);
	}
	
	/**
	 *等比例缩放
	 */
	private Bitmap zoom(Bitmap b){
		int width = b.getWidth();
		int height = b.getHeight();

		// A bitmap that already fits in both dimensions is returned unchanged, with no
		// re-encoding.
		if (width <= screenWidth &&  height <= screenHeight) {

		} else if (width > screenWidth && height < screenHeight) {
			int scale = (int) Math.ceil(width / screenWidth);
			int targetHeight = height / scale;
			b = compressBySize(b, screenWidth, targetHeight);
		} else if (width < screenWidth && height > screenHeight) {
			int scale = (int) Math.ceil(height / screenHeight);
			int targetWidth = width / scale;
			b = compressBySize(b, targetWidth, screenHeight);
		} else if (width > screenWidth && height > screenHeight) {
			// Float division lets ceil round up, and the larger ratio is used so that both sides
			// fit. For example, a 3000x2000 bitmap on a 1080x1920 screen gives ratios 3 and 2, so
			// scale 3 and a 1000x666 target.
			int widthscale = (int) Math.ceil(width / (float) screenWidth);
			int heightscale = (int) Math.ceil(height / (float) screenHeight);
			int scale = (widthscale > heightscale) ? widthscale : heightscale;
			int targetWidth = width / scale;
			int targetHeight = height / scale;
			b = compressBySize(b, targetWidth, targetHeight);
		} 
		return b;
	}
	/**
	 * 计算是否需要按比例压缩，压缩的比例值
	 */
	private Bitmap compressBySize(Bitmap bitmap, int targetWidth,int targetHeight) {  
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    // Re-encoding as JPEG drops any transparency. The bytes are then decoded twice: first for
	    // bounds only, then for pixels.
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);   
	    BitmapFactory.Options opts = new BitmapFactory.Options();  
	    opts.inJustDecodeBounds = true;  
	  
	    byte[] barr = baos.toByteArray();  
	    BitmapFactory.decodeByteArray(barr, 0, barr.length,opts);   
	    int imgWidth = opts.outWidth;   
	    int imgHeight = opts.outHeight;   
	    
	    //不能整除会自动上升到下一个整数
	    int widthRatio = (int) Math.ceil(imgWidth /(float)targetWidth);   
	    int heightRatio =(int) Math.ceil(imgHeight/(float)targetHeight);   
	  
	    // inSampleSize keeps its default when neither ratio exceeds 1; otherwise the larger ratio
	    // wins. For example, 2000x1500 toward 1000x666 gives ratios 2 and 3, so 3, and the result
	    // is a subsample rather than exactly the target size.
	    if (widthRatio > 1 || heightRatio > 1) {   
	        if (widthRatio > heightRatio) {   
	            opts.inSampleSize = widthRatio;   
	        } else {   
	            opts.inSampleSize = heightRatio;   
	        }   
	    }   
	  
	    //根据新的inSampleSize比例值对图片进行重新采样
	    
	    opts.inJustDecodeBounds = false;   
	    return BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, opts);         
	}  
}
