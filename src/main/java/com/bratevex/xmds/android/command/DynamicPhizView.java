/*
 * Shows a popup emoticon picker and writes the chosen emoticon's text code into an EditText. The
 * constructor stores the context, anchor view and input box, then calls init, which builds three
 * GridView pages and places them in a ViewPager inside a PopupWindow; show() then displays that
 * popup. The arrays mobile and phizsArray are parallel: icon i in the grids is drawn from
 * phizsArray[i], and tapping it appends mobile[i]. A tap maps the page number and grid position
 * back to that shared index, then closes the popup.
 */
package com.bratevex.xmds.android.command;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bratevex.xmds.android.R;

import java.util.LinkedList;

public class DynamicPhizView {
	/**
	 * Created once in init, displayed by show() and dismissed after every pick, so each call to
	 * show() allows one selection.
	 */
	private PopupWindow pw;
	/**
	 * Anchor passed to showAtLocation; it only supplies the window the popup attaches to.
	 */
	private View ppwShowV;
	private Context cxt;
	private ViewPager vp;
	/**
	 * Holds the three page views in page order; the pager adapter hands out these same instances,
	 * so each page is built once and then added and removed as the user swipes.
	 */
	private LinkedList<View> vpList;
	private EditText input;
	/**
	 * Text codes appended to the input, 60 entries. Entry i must describe the same emoticon as
	 * phizsArray[i], and the array is shared by all instances.
	 */
	private static String[] mobile = { "[/呵呵]", "[/嘻嘻]", "[/哈哈]", "[/可爱]",
			"[/可怜]", "[/挖鼻屎]", "[/吃惊]", "[/害羞]", "[/挤眼]", "[/闭嘴]", "[/鄙视]",
			"[/爱你]", "[/泪]", "[/偷笑]", "[/亲亲]", "[/生病]", "[/太开心]", "[/懒得理你]",
			"[/右哼哼]", "[/左哼哼]", "[/嘘]", "[/衰]", "[/委屈]", "[/吐]", "[/打哈欠]",
			"[/抱抱]", "[/怒]", "[/疑问]", "[/馋嘴]", "[/拜拜]", "[/思考]", "[/汗]",
			"[/困]", "[/睡觉]", "[/钱]", "[/失望]", "[/酷]", "[/花心]", "[/哼]", "[/鼓掌]",
			"[/晕]", "[/悲伤]", "[/抓狂]", "[/黑线]", "[/阴险]", "[/怒骂]", "[/心]",
			"[/伤心]", "[/猪头]", "[/好]", "[/耶]", "[/棒]", "[/不要]", "[/赞]", "[/来]",
			"[/弱]", "[/蜡烛]", "[/钟]", "[/话筒]","[/蛋糕]" };
	/**
	 * Drawable ids in the same order as mobile; init slices them into the ranges 0-28, 28-56 and
	 * 56-60.
	 */
	private int[] phizsArray = new int[] { R.drawable.wq_bq_01,
			R.drawable.wq_bq_02, R.drawable.wq_bq_03, R.drawable.wq_bq_04,
			R.drawable.wq_bq_05, R.drawable.wq_bq_06, R.drawable.wq_bq_07,
			R.drawable.wq_bq_08, R.drawable.wq_bq_09, R.drawable.wq_bq_10,
			R.drawable.wq_bq_11, R.drawable.wq_bq_12, R.drawable.wq_bq_13,
			R.drawable.wq_bq_14, R.drawable.wq_bq_15, R.drawable.wq_bq_16,
			R.drawable.wq_bq_17, R.drawable.wq_bq_18, R.drawable.wq_bq_19,
			R.drawable.wq_bq_20, R.drawable.wq_bq_21, R.drawable.wq_bq_22,
			R.drawable.wq_bq_23, R.drawable.wq_bq_24, R.drawable.wq_bq_25,
			R.drawable.wq_bq_26, R.drawable.wq_bq_27, R.drawable.wq_bq_28,
			R.drawable.wq_bq_29, R.drawable.wq_bq_30, R.drawable.wq_bq_31,
			R.drawable.wq_bq_32, R.drawable.wq_bq_33, R.drawable.wq_bq_34,
			R.drawable.wq_bq_35, R.drawable.wq_bq_36, R.drawable.wq_bq_37,
			R.drawable.wq_bq_38, R.drawable.wq_bq_39, R.drawable.wq_bq_40,
			R.drawable.wq_bq_41, R.drawable.wq_bq_42, R.drawable.wq_bq_43,
			R.drawable.wq_bq_44, R.drawable.wq_bq_45, R.drawable.wq_bq_46,
			R.drawable.wq_bq_47, R.drawable.wq_bq_48,R.drawable.wq_bq_49,
			R.drawable.wq_bq_50,R.drawable.wq_bq_51,R.drawable.wq_bq_52,
			R.drawable.wq_bq_53,R.drawable.wq_bq_54,R.drawable.wq_bq_55,
			R.drawable.wq_bq_56,R.drawable.wq_bq_57,R.drawable.wq_bq_58,
			R.drawable.wq_bq_59,R.drawable.wq_bq_60
			};

	/**
	 * init runs here, so the popup already exists before show() is first called.
	 */
	public DynamicPhizView(Context cxt, View v, EditText input) {
		this.cxt = cxt;
		ppwShowV = v;
		this.input = input;
		init();
	}

	/**
	 * The popup is placed using Gravity.BOTTOM on the anchor's window, with an x offset of 0 and a
	 * y offset of -150 pixels.
	 */
	public void show() {
		pw.showAtLocation(ppwShowV, Gravity.BOTTOM, 0, -150);
	}

	public interface OperaPhiz {
		public void dosometing();
	}

	public void init() {
		BNLog.e("表情", "表情初始化");
		vp = new ViewPager(cxt);
		vpList = new LinkedList<View>();
		// Each full page holds 28 icons, which is 4 rows of 7 columns; the last page gets only the
		// remaining 4 (indices 56-59). The click handler assumes this 28-per-page split.
		vpList.add(this.getPageView(0, 28));
		vpList.add(this.getPageView(28, 56));
		vpList.add(this.getPageView(56, 60));

		//表情适配器
		PagerAdapter pagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page view itself as the key object, so an identity
				// check is enough.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return vpList.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// The view is only detached from the pager; it stays in vpList, so instantiateItem
				// can later add the same object back.
				container.removeView(vpList.get(position));
			}

			@Override
			public int getItemPosition(Object object) {
				// Falls back to the default, POSITION_UNCHANGED, because the page set never
				// changes after init.
				return super.getItemPosition(object);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return null;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(vpList.get(position));
				return vpList.get(position);
			}
		};
		vp.setAdapter(pagerAdapter);

		// Width fills the parent and height is fixed at 250 pixels. The popup is made focusable so
		// it takes input while open.
		pw = new PopupWindow(vp);
		pw.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		pw.setHeight(250);
		pw.setBackgroundDrawable(cxt.getResources().getDrawable(
				R.drawable.coner_bg));
		pw.setFocusable(true);
	}

	/**
	 * Builds one 7-column grid holding icons start (inclusive) through end (exclusive).
	 */
	public GridView getPageView(int start, int end) {
		GridView v = new GridView(cxt);

		v.setHorizontalSpacing(10);
		v.setVerticalSpacing(10);
		v.setNumColumns(7);
		LinkedList<Integer> list = new LinkedList<Integer>();
		for (int i = start; i < end; i++)
			list.add(phizsArray[i]);
		ShowPhizItemAdapter adapter = new ShowPhizItemAdapter(list);
		v.setAdapter(adapter);
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Rebuilds the global index from the current pager page rather than from start.
				// For example, page 1, position 5 gives 1*28+5 = 33. This only works while every
				// page before the last holds exactly 28 icons.
				int index = vp.getCurrentItem()*28+arg2;
				String bq_name = mobile[index];
				// append always adds the code at the end of the text, whatever the cursor
				// position.
				input.append(bq_name);
				BNLog.e("输入框现在的值", input.getText().toString()+"=======");
				pw.dismiss();
			}
		});
		return v;
	}

	/**
	 * Adapter for a single page; each item is a drawable resource id.
	 */
	class ShowPhizItemAdapter extends BaseAdapter {
		private LinkedList<Integer> list;

		public ShowPhizItemAdapter(LinkedList<Integer> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// A new ImageView is created on every call, and the recycled view passed in arg1 is
			// ignored.
			ImageView v = new ImageView(cxt);
			v.setMaxWidth(20);
			v.setMaxHeight(20);
			v.setImageDrawable(cxt.getResources().getDrawable(list.get(arg0)));
			return v;
		}
	}
}
