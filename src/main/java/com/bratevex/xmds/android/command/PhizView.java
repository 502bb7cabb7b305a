/*
 * Builds an emoticon picker in a PopupWindow: a ViewPager of three GridView pages showing
 * drawables from phizsArray. The constructor calls init, which builds all pages once, wires a
 * PagerAdapter over that cached list and sets up the popup. show() then displays it anchored to
 * the given view. Tapping a cell works out a global index from the current page and the cell
 * position, appends the matching tag text from mobile to the EditText, and dismisses the popup.
 */
package com.bratevex.xmds.android.command;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bratevex.xmds.android.R;

import java.util.LinkedList;

public class PhizView {
	private Context cxt;
	private EditText input;
	private PopupWindow pw;
	private ViewPager vp;
	private View ppwShowV;
	/**
	 * Must stay in the same order as mobile, because a tapped cell's index into this array also
	 * selects the tag text.
	 */
	private int[] phizsArray = new int[]{
			R.drawable.wq_bq_01,R.drawable.wq_bq_02,R.drawable.wq_bq_03,R.drawable.wq_bq_04,
			R.drawable.wq_bq_05,R.drawable.wq_bq_06,R.drawable.wq_bq_07,R.drawable.wq_bq_08,
			R.drawable.wq_bq_09,R.drawable.wq_bq_10,R.drawable.wq_bq_11,R.drawable.wq_bq_12,
			R.drawable.wq_bq_13,R.drawable.wq_bq_14,R.drawable.wq_bq_15,R.drawable.wq_bq_16,
			R.drawable.wq_bq_17,R.drawable.wq_bq_18,R.drawable.wq_bq_19,R.drawable.wq_bq_20,
			R.drawable.wq_bq_21,R.drawable.wq_bq_22,R.drawable.wq_bq_23,R.drawable.wq_bq_24,
			R.drawable.wq_bq_25,R.drawable.wq_bq_26,R.drawable.wq_bq_27,R.drawable.wq_bq_28,
			R.drawable.wq_bq_29,R.drawable.wq_bq_30,R.drawable.wq_bq_31,R.drawable.wq_bq_32,
			R.drawable.wq_bq_33,R.drawable.wq_bq_34,R.drawable.wq_bq_35,R.drawable.wq_bq_36,
			R.drawable.wq_bq_37,R.drawable.wq_bq_38,R.drawable.wq_bq_39,R.drawable.wq_bq_40,
			R.drawable.wq_bq_41,R.drawable.wq_bq_42,R.drawable.wq_bq_43,R.drawable.wq_bq_44,
			R.drawable.wq_bq_45,R.drawable.wq_bq_46,R.drawable.wq_bq_47,R.drawable.wq_bq_48,
			R.drawable.wq_bq_49,R.drawable.wq_bq_50,R.drawable.wq_bq_51,R.drawable.wq_bq_52,
			R.drawable.wq_bq_53,R.drawable.wq_bq_54,R.drawable.wq_bq_55,R.drawable.wq_bq_56,
			R.drawable.wq_bq_57,R.drawable.wq_bq_58,R.drawable.wq_bq_59,R.drawable.wq_bq_60
		};
	
	/**
	 * The tag text appended for each image; index i matches phizsArray[i].
	 */
	private static String[] mobile = {
										 "[/呵呵]","[/嘻嘻]","[/哈哈]","[/可爱]","[/可怜]","[/挖鼻屎]","[/吃惊]",
										 "[/害羞]","[/挤眼]","[/闭嘴]","[/鄙视]","[/爱你]","[/泪]","[/偷笑]","[/亲亲]",
										 "[/生病]","[/太开心]","[/懒得理你]","[/右哼哼]","[/左哼哼]","[/嘘]","[/衰]",
										 "[/委屈]","[/吐]","[/打哈欠]","[/抱抱]","[/怒]","[/疑问]","[/馋嘴]","[/拜拜]",
										 "[/思考]","[/汗]","[/困]","[/睡觉]","[/钱]","[/失望]","[/酷]","[/花心]","[/哼]",
										 "[/鼓掌]","[/晕]","[/悲伤]","[/抓狂]","[/黑线]","[/阴险]","[/怒骂]","[/心]",
										 "[/伤心]","[/猪头]","[/好]","[/耶]","[/棒]","[/不要]","[/赞]","[/来]","[/弱]",
										 "[/蜡烛]","[/钟]","[/话筒]","[/蛋糕]"
									 };
	
	/**
	 * init runs here, so the popup exists before show() can be called.
	 */
	public PhizView(Context c,View view,EditText ipt){
		cxt = c;
		ppwShowV = view;
		input = ipt;
		init();
	}
	/**
	 * 定义一个委托 用作外部自定义操作
	 */
	public interface OperaPhiz{
		void dosometing();
	}
	
	private LinkedList<View> vpList;
	
	public void show(){
		pw.showAtLocation(ppwShowV, Gravity.BOTTOM, 0,-150);
	}
	public void init(){
		vp = new ViewPager(cxt);
		vpList = new LinkedList<View>();
		// Slices [0,28), [28,56) and [56,60) give pages of 28, 28 and 4 images; the click handler
		// assumes 28 per page.
		vpList.add(getPageView(0,28));
		vpList.add(getPageView(28,56));
		vpList.add(getPageView(56, 60));
		
		PagerAdapter pagerAdapter = new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Pages are the cached views themselves, so the key returned by instantiateItem is
				// compared by identity.
				return arg0 == arg1;
			}
			
			@Override
			public int getCount() {
				return vpList.size();
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Only detaches the cached page; it stays in vpList and is added back when the
				// pager needs it again.
				container.removeView(vpList.get(position));
			}
			
			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
				return null;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Re-adds the same prebuilt view instead of creating one; that view is also the
				// page key.
				container.addView(vpList.get(position));
				return vpList.get(position);
			}
		};
		vp.setAdapter(pagerAdapter);
		pw = new PopupWindow(vp);
		pw.setWidth(LayoutParams.FILL_PARENT);
		// The height is a fixed 250 pixels, whatever the screen size.
		pw.setHeight(250);
		pw.setBackgroundDrawable(cxt.getResources().getDrawable(R.drawable.coner_bg));
		// Focusable lets the popup take touches and be dismissed by back or an outside tap.
		pw.setFocusable(true);
	}
	
	
	/**
	 * 生成一个pageitem 视图
	 */
	public GridView getPageView(int start,int end){
		GridView v = new GridView(cxt);
		v.setHorizontalSpacing(10);
		v.setVerticalSpacing(10);
		// 7 columns with 28 images per page gives 4 rows per full page.
		v.setNumColumns(7);
		LinkedList<Integer> list = new LinkedList<Integer>();
		for(int i=start;i<end;i++){
			list.add(phizsArray[i]);
		}
		v.setAdapter(new ShowPhizItemAdapter(list));
		v.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is local to the page, so the page offset is added. Example: page 1,
				// cell 3 gives 28 + 3 = 31, which selects mobile[31].
				int index = (vp.getCurrentItem()*28) + position;
				String bq_name = mobile[index];
				// The tag text, not the image, goes into the input; each pick appends at the
				// cursor-independent end.
				input.append(bq_name);
				BNLog.e("输入框现在的值", input.getText().toString()+"=======");
				// Closing after one pick means each show() yields at most one emoticon.
				pw.dismiss();
			}
		});
		return v;
	}
	
	
	/**
	 * Feeds one page's slice of drawable ids to its GridView.
	 */
	class ShowPhizItemAdapter extends BaseAdapter{
		private LinkedList<Integer> list;
		
		public ShowPhizItemAdapter(LinkedList<Integer> list){
			this.list = list;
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
			ImageView v = new ImageView(cxt);
			v.setMaxWidth(20);
			v.setMaxHeight(20);
			v.setImageDrawable(cxt.getResources().getDrawable(list.get(position)));
			return v;
		}
	}
}
