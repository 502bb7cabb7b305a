package com.bratevex.xmds.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.imgcache.CommonUtil;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class GalleryShowPicAdapter extends BaseAdapter {
	private Context cxt;
	private LinkedList<String> list;
	private ImageLoaderSD imageLoaderSD;

	public GalleryShowPicAdapter(Context cxt, LinkedList<String> list) {
		this.cxt = cxt;
		this.list = list;
		imageLoaderSD = new ImageLoaderSD(cxt);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ImageView is built on every call; convertView is not reused.
		ImageView imageView = new ImageView(cxt);
		String url=list.get(position);
		if(url.startsWith("http://") || url.startsWith("www.") || url.startsWith("ftp://")){
			String filename = url.substring(url.lastIndexOf("/") + 1) ;
			String dir = CommonUtil.getRootFilePath() + "weiqun/images/";
			Bitmap bitmap = getimage(dir+filename, false);
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
			}
			int pos = url.lastIndexOf(".");
			if(pos > 0){
				url = url.substring(0, pos)+"_big"+url.substring(pos);
			}
		}
		imageView.setImageResource(R.drawable.pic_icon);
		imageLoaderSD.loadImage(url, imageView, false, false);
		imageView.setLayoutParams(new Gallery.LayoutParams(-1, -1));
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		return imageView;
	}

	/**
	 * Only a picType containing PNG selects PNG; anything else, including null or empty, encodes
	 * as JPEG.
	 */
	private Bitmap compressImage(Bitmap image,String picType) {	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		//根据后缀类型判断压缩方式
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        if(picType != null && !"".equals(picType)){
        	if(picType.toUpperCase().contains("PNG")){
            	compressFormat = Bitmap.CompressFormat.PNG;
            }else{
            	compressFormat = Bitmap.CompressFormat.JPEG;
            }	
        }
        image.compress(compressFormat, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;	
		//计算压缩后允许的最大大小(KB)，最多100
		double maxLength=(Runtime.getRuntime().maxMemory()/1024/100.0);
		if(maxLength>100){
			maxLength=100;
		}
		// Quality steps through 100, 90, down to 0 while the encoded size in whole KB exceeds the
		// cap; after quality 0 the loop ends even if the data is still too large.
		while (baos.toByteArray().length / 1024 > maxLength && options >= 0) { // 循环判断压缩后图片是否大于maxLength KB,大于继续压缩		
			baos.reset();// 重置baos即清空baos
			image.compress(compressFormat, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		// The final bytes are decoded back into a new Bitmap, which is what the caller receives.
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		Bitmap bitmap = BitmapFactory.decodeStream(isBm);
		//释放占用内存
		if(baos != null){
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(isBm != null){
			try {
				isBm.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Returns null when the file cannot be decoded, for example when it does not exist; picType is
	 * the text after the last dot.
	 */
	private Bitmap getimage(String srcPath,boolean isWar) {
		String picType = srcPath.substring(srcPath.lastIndexOf(".")+1);//图片类型
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inDither = false;                     //Disable Dithering mode
		newOpts.inPreferredConfig = null;
		newOpts.inPurgeable = true;
		// This first pass reads only the dimensions into newOpts; no pixels are decoded.
		newOpts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空
		//计算图片缩放比例
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		if(isWar){
			hh = 400f;// 这里设置高度为400f
			ww = 280f;// 这里设置宽度为280f
		}
		// 缩放比，由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可						
		int be = 1;// be=1表示不缩放
		// Scale comes from the longer side against a 480x800 box, or 280x400 when isWar. For
		// example, a 1920x1080 image gives 1920/480 = 4. A square image is scaled by its
		// width.
		if (w >= h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		newOpts.inJustDecodeBounds = false;
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		
		if(bitmap == null){
			return null;
		}
		// PNG files skip quality compression and are returned as downsampled.
		if(!picType.toUpperCase().contains("PNG"))
			bitmap = compressImage(bitmap,picType);// 压缩好比例大小后再进行质量压缩
		
		return bitmap;
	}

}
