/*
 * Renders message text into a TextView in three ways: bracketed emoticon codes become image spans,
 * Html markup is rendered with img tags resolved to local drawables, or rich HTML is rendered with
 * a placeholder image. The static match method pulls anchor tags out of pushed HTML and replaces
 * each tag with its link text. It returns each link's class, href, title and offsets into the
 * stripped text, plus that text as a final entry. TopicURLSpan opens a topic page, a user profile
 * or a generic web page depending on the link class. getResourceId maps an image name to a
 * drawable id by reflection for showPhiz.
 */
package com.bratevex.xmds.android.command;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.BNWebViewActivity;
import com.bratevex.xmds.android.activity.UserInfoActivity;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析内容中的表情以及话题、@用户等链接
 */
public class PhizAnalysisUtil {
	private Context cxt;
	
	/**
	 * Read by TopicURLSpan, which opens topic pages only while this user is logged in.
	 */
	private LoginUserInfo loginUser;
	
	public PhizAnalysisUtil(Context cxt){
		this.cxt=cxt;
		loginUser=LoginUserInfo.getIntance();
	}
	
	/**
	 * IS_SHOW is not read here. A null content clears the view.
	 */
	public void showFace(String content,Boolean IS_SHOW,TextView textView) {
		if (content !=null) {
			SpannableString str = new SpannableString(content);
			//先找到所有"[/"在str中的位置集合
			
			LinkedList<Integer> allStartIndex = new LinkedList<Integer>();
			allStartIndex.clear();
			// The bound i + 2 <= length - 1 means a "[/" in the last two characters is never
			// recorded; no code fits there anyway.
			for (int i = 0; i < content.length(); i++) {
				if ((i + 2) <= (content.length() - 1)) {
					String str_temp = content.substring(i, i + 2);
					if ("[/".equals(str_temp)) {
						allStartIndex.add(i);
					}
				}
			}
			//表情的正则表达式
			String regex = "[\\[\\/\u4E00-\u9FA5]\\]";
			// Finds any '[', '/' or CJK character directly followed by ']', so it only checks that
			// a candidate closes with a bracket after such a character.
			Pattern p = Pattern.compile(regex);
			// Tries cut lengths 4, 5, 6 and 7 in turn and takes the first that matches. For
			// "[/微笑]", the 4-character cut "[/微笑" has no ']', so the 5-character cut is used.
			for (int i = 0; i < allStartIndex.size(); i++) {
				int startIndex = allStartIndex.get(i);
				if (content.length() >= (startIndex + 4)
						&& p.matcher(content.substring(startIndex, startIndex + 4)).find()) {
					//获取表情
					String bqStr = content.substring(startIndex, startIndex + 4);
					//根据名字获取相应的表情
					int picId = PhizRes.getIntance().getPhizValue(bqStr);
					// A code unknown to PhizRes skips this position entirely; the longer cuts are
					// not tried.
					if (picId == 0) continue;
					//对应R.java文件的文件R.drawable....
					Drawable drawable = cxt.getResources().getDrawable(picId);
					// Without bounds the drawable has zero size inside the span.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					str.setSpan(new ImageSpan(drawable), startIndex, startIndex + 4,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}else if (content.length() >= (startIndex + 5)
						&& p.matcher(content.substring(startIndex, startIndex + 5)).find()) {
					// 获取表情
					String bqStr = content.substring(startIndex, startIndex + 5);
					// 根据名字获取相应的表情
					int picId = PhizRes.getIntance().getPhizValue(bqStr);
					if (picId == 0) continue;
					// 对应R.java文件的文件R.drawable....
					Drawable drawable = cxt.getResources().getDrawable(picId);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					str.setSpan(new ImageSpan(drawable), startIndex, startIndex + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}else if (content.length() >= (startIndex + 6)
						&& p.matcher(content.substring(startIndex, startIndex + 6)).find()) {
					String bqStr = content.substring(startIndex, startIndex + 6);
					//根据名字获取相应的表情
					int picId = PhizRes.getIntance().getPhizValue(bqStr);
					if (picId == 0) continue;
					//对应R.java文件的文件R.drawable....
					Drawable drawable = cxt.getResources().getDrawable(picId);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					str.setSpan(new ImageSpan(drawable), startIndex, startIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}else if (content.length() >= (startIndex + 7)
						&& p.matcher(content.substring(startIndex, startIndex + 7)).find()) {
					String bqStr = content.substring(startIndex, startIndex + 7);
					int picId = PhizRes.getIntance().getPhizValue(bqStr);
					if (picId == 0) continue;
					//对应R.java文件的文件R.drawable....
					Drawable drawable = cxt.getResources().getDrawable(picId);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					str.setSpan(new ImageSpan(drawable), startIndex, startIndex + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			textView.setText(str);
		}else {
			textView.setText("");
		}
	}
	/**
	 * 显示服务端传过去的表情
	 * @param content
	 * @param textView
	 */
	public void showPhiz(String content,TextView textView){
		if (content !=null) {
			CharSequence charSequence = Html.fromHtml(content, new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					// The img src is taken as a drawable resource name, such as wq_bq_19.
					int resId = getResourceId(source);
					Drawable drawable;
					// A name with no matching drawable falls back to wq_bq_01.
					if (resId==0) {
						drawable = cxt.getResources().getDrawable(R.drawable.wq_bq_01);
					}else {
						drawable = cxt.getResources().getDrawable(resId);
						// This one image is drawn at twice its intrinsic width and height.
						if (source.equals("wq_bq_19")) {
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth()*2, drawable.getIntrinsicHeight()*2);
						}else {
							drawable.setBounds(0, 0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
						}
			            
					}
					return drawable;
				}
			}, null);
			textView.setText(charSequence);
	        textView.setMovementMethod(LinkMovementMethod.getInstance());//这句话必须要有，否则点击无反应
		}
        
	}
	
	/**
	 * 显示webview传过来的div格式的数据数据
	 * @param content
	 * @param textView
	 */
	public void showRich(String content,TextView textView){
		BNLog.e("显示的Content是",String.valueOf(content));
		if (content !=null) {
			CharSequence charSequence = Html.fromHtml(content, new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
		            Drawable drawable=null;
		            try {
		            	// The URL is built only to test that source parses. Any valid URL gets the
		            	// wq_bq_01 image, and a malformed one gets null.
		            	new URL(source);
						drawable = cxt.getResources().getDrawable(R.drawable.wq_bq_01);
					} catch (Exception e) {
						return drawable;
	                }
		            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		            return drawable;
				}
			}, null);
			textView.setText(charSequence);
	        textView.setMovementMethod(LinkMovementMethod.getInstance());//这句话必须要有，否则点击无反应
		}
	}
	
	/**
	 * 采用Java的反射将传输过来的表情转换成id数值，利于设置图片的显示
	 */
	public int getResourceId(String name) { 
		// Stays 0 when the field is missing or unreadable, which showPhiz treats as not found.
		int i=0;
		try {
            Class<?> r= R.drawable.class; 
            // getField finds only public fields, which the generated R constants are.
            Field field = r.getField(name);
            // Reads the static int value. Passing null as the target works because the field is
            // static.
            i= Integer.parseInt(field.get(null).toString());
	    }catch (Exception e) {
	    }
		return i;
	}

	/**
	 * 处理服务端推送过来的话题和人名
	 * @param input
	 * @return
	 */
	public static List<Map<String, Object>> match(String input){
		List<Map<String,Object>> list =new ArrayList<Map<String,Object>>();

		// Group 1 is the class value, group 2 the href up to whitespace, a quote or a parenthesis,
		// and group 3 the link text, which may not contain '<'.
		String pattern ="(?s)<a[^>]+class=['\"]?(.*?)['\"]?\\s.*?href\\s*=\\s*'?\"?([^(\\s\")]+)\\s*'?\"?[^>]*>([^<]+)</a>(?s)";
		
		Pattern p = Pattern.compile(pattern, Pattern.UNIX_LINES |Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		Matcher m;
		// Search position in the current input. It moves past each handled link so inserted text
		// is not scanned again.
		int from = 0;
		do {
			// A new matcher is made each pass because input is replaced with a shorter string.
			m = p.matcher(input);
			if (m.find(from)) {
				Map<String,Object> map =new HashMap<String,Object>();
				String a_class="";
				String a_href="";
				String a_title="";
				int a_start=m.start();
				
				if (m.group(1)!=null && !"".equals(m.group(1))) {
					a_class = m.group(1);
				}
				
				if (m.group(2)!=null && !"".equals(m.group(2))) {
					a_href = m.group(2);
				}
				
				if (m.group(3)!=null && !"".equals(m.group(3))) {
					a_title = m.group(3);
				}
				
				// Only topic and mention links are stripped in this pass; other anchors are
				// skipped and left for the second pass.
				if ("topic_a".equals(a_class) || "tiji_a".equals(a_class)) {//只查找话题@和人的
					map.put("a_class", a_class);
					map.put("a_href", a_href);
					map.put("a_title", a_title);
					// The matched tag is swapped for its link text, so a_end = a_start +
					// title length covers exactly that text.
					input = input.substring(0, a_start) + a_title + input.substring(m.end());
					map.put("a_start", a_start);
					map.put("a_end", a_start + a_title.length());
					list.add(map);
					// Resumes right after the inserted text. In the main example the topic link
					// starts at 10 and "#baidu#" is 7 long, so a_start is 10, a_end is 17 and the
					// search resumes at 17.
					from = a_start + a_title.length();
				} else {
					from = m.end();
				}
			}
			
		} while (p.matcher(input).find(from));

		// Matches any anchor with an href whatever its class, so every link left by the first pass
		// is taken here.
		String pattern_ ="(?s)<a[^>]+href\\s*=\\s*'?\"?([^(\\s\")]+)\\s*'?\"?[^>]*>([^<]+)</a>(?s)";
		Pattern p1 = Pattern.compile(pattern_, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher m1;
		// The loop goes on while m1, still over the string before the last replacement, finds
		// another anchor after the one handled. Each new pass rescans the updated input from its
		// start.
		do {
			m1 = p1.matcher(input);
			// find() starts at 0, so each pass handles the first anchor left in the updated input.
			if (m1.find()) {
				Map<String, Object> map = new HashMap<String, Object>();
				String a_href = "";
				String a_title = "";
				int a_start = m1.start();

				if (m1.group(1) != null && !"".equals(m1.group(1))) {
					a_href = m1.group(1);
				}

				if (m1.group(2) != null && !"".equals(m1.group(2))) {
					a_title = m1.group(2);
				}

				map.put("a_href", a_href);
				map.put("a_title", a_title);
				// replaceFirst with the same pattern rewrites that first anchor, the one m1 just
				// found, to its link text.
				input = input.replaceFirst(pattern_, "$2");
				// Characters the tag markup took beyond its text. Entries recorded further right
				// are shifted left by this amount so their offsets stay valid in the new input.
				int removed = m1.end() - a_start - a_title.length();
				for (Map<String, Object> prev : list) {
					int prevStart = (Integer) prev.get("a_start");
					if (prevStart > a_start) {
						prev.put("a_start", prevStart - removed);
						prev.put("a_end", (Integer) prev.get("a_end") - removed);
					}
				}
				map.put("a_start", a_start);
				map.put("a_end", a_start + a_title.length());
				list.add(map);
			}
		} while (m1.find());

		// The stripped text is added only when at least one link was found, and then always as the
		// last entry.
		if (list.size() > 0) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("content", input);
			list.add(map);
		}

		return list;
	}
	
	/**
	 * On this input match returns three entries: the topic link at 10 to 17, "yes" at 30 to 33
	 * after the first tag is stripped, and the stripped text.
	 */
	public static void main(String[] args) {
		String content="你好，这里是热门话题<a class=\"topic_a\" href=\"www.baidu.com\">#baidu#</a>，擦擦后面还带有一个超链接<a href=\"sdf\">yes</a>";
		
		List<Map<String, Object>> list =match(content);
		System.out.println("list长度="+list.size());
		if (list!=null && list.size()>0) {
			for (Map<String,Object> map:list) {
				if (map.get("content") ==null && !"".equals(map.get("content")) ) {
					System.out.println("class="+map.get("a_class")==null?"":map.get("a_class")+",href="+map.get("a_href")+",title="+map.get("a_title")+",a_start="+map.get("a_start")+",a_end="+map.get("a_end"));
				}else {
					System.out.println("处理之后的内容="+map.get("content"));
				}
			}
		}
	}
	
	/**
	 * A clickable span whose action depends on the anchor class; the url, class and link text come
	 * from a match entry.
	 */
	class TopicURLSpan extends ClickableSpan {  
	    private String url;
	    private Context cxt;
	    private String a_class;
	    private boolean IS_SHOW;//是否显示话题
	    private String content;//话题的内容
	    
	    public TopicURLSpan(String url,Context cxt,String a_class,boolean IS_SHOW,String content) {  
	        this.url = url;
	        this.cxt=cxt;
	        this.a_class=a_class;
	        this.IS_SHOW=IS_SHOW;
	        this.content=content;
	    }  
	  
	    @Override  
	    public void onClick(View widget) {
	    	// Topic links open only for a logged-in user when IS_SHOW is set; otherwise the tap
	    	// does nothing.
	    	if ("topic_a".equals(a_class)) {
	    		if (loginUser.isLogin() && IS_SHOW) {
	    			//跳转到对应的webview页面
	    			Intent intent = new Intent();
	    			intent.setClass(cxt, BNWebViewActivity.class);
	    			intent.putExtra("loadUrl", url);
	    			intent.putExtra("title", "话题");
	    			cxt.startActivity(intent);
	    		}
	    		
	    	}else {
	    		if ("tiji_a".equals(a_class)) {
	    			// Drops the first character of the link text, so "@name" gives "name"; the
	    			// text must not be empty.
	    			String realname =content.substring(1, content.trim().length());
	    			String url_str=url.trim();
	    			String user_id="";
	    			if (url_str.indexOf("user_id=") >-1) {
	    				int  start =url_str.indexOf("user_id=");
						// Takes everything after "user_id=" to the end of the URL, so
						// "profile?user_id=42" gives "42".
						user_id= url_str.substring(start +8, url_str.length());
					} 
	    			// Without a user id the tap does nothing.
	    			if (!"".equals(user_id)) {
	    				Intent intent = new Intent();
						intent.setClass(cxt, UserInfoActivity.class);
						intent.putExtra("USER_REALNAM", realname);
						intent.putExtra("USER_ID", user_id);
						cxt.startActivity(intent);
	    			}
				}else {
					// Any other class opens the URL in the web view, titled with the link text.
					Intent intent = new Intent();
	    			intent.setClass(cxt, BNWebViewActivity.class);
	    			intent.putExtra("loadUrl", url);
	    			intent.putExtra("title", content);
	    			cxt.startActivity(intent);
				}
	    	}
	    }  
	}

}
