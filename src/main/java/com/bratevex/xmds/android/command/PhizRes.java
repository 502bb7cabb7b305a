/*
 * Maps each emoticon tag string, such as "[/呵呵]", to a drawable resource id through a singleton.
 * The first getIntance call builds the map by pairing mobile[i] with phizsArray[i]. getPhizValue
 * then looks a tag up in that map. The map is a static field filled by the constructor, so lookups
 * must go through getIntance.
 */
package com.bratevex.xmds.android.command;

import com.bratevex.xmds.android.R;

import java.util.HashMap;

public class PhizRes {
	/**
	 * Static map from tag text to drawable id; it is filled only by the constructor.
	 */
	private static HashMap<String, Integer> allFace;
	/**
	 * Position matters: entry i is the image for mobile[i], and both arrays hold 60 entries.
	 */
	private static int[] phizsArray = new int[]{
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
	 * Tag texts in the same order as phizsArray; this order defines the pairing.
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
	private static PhizRes res = null;
	
	/**
	 * The loop runs over mobile.length, so phizsArray must be at least as long as mobile.
	 */
	private PhizRes(){
		allFace = new HashMap<String, Integer>();
		for(int i = 0;i < mobile.length;i ++){
			allFace.put(mobile[i], phizsArray[i]);
		}
	}
	/**
	 * The first call builds the instance and its map, and every later call returns that same
	 * object.
	 */
	public static PhizRes getIntance(){
		if(res == null){
			res = new PhizRes();
		}
		return res;
	}
	
	/**
	 * A tag not in mobile gives 0 (no image).
	 */
	public int getPhizValue(String key){
		// Checking containsKey first means a missing tag never unboxes a null Integer.
		return allFace.containsKey(key) ? allFace.get(key) : 0;
	}
}
