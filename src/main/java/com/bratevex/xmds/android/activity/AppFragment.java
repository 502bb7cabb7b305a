/*
 * Builds the apps page from local data and two server lists. ShowApps reads apps and groups on the
 * dispatcher thread and posts adapters to the main thread through mHandler. It runs at start, on
 * each 2019 from LoadAppService, and again after LoadCalendar fills calendar_list, which every app
 * adapter receives for its counts. LoadLinks fetches the service links separately. After either
 * update, showOrNull shows the empty notice when the organisation, group and link sections are all
 * hidden. Because the lists sit inside one scrolling page, fitHeight sets each list to its full
 * content height after every change.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevex.im.thread.ThreadFactory;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.AppLinkAdapter;
import com.bratevex.xmds.android.adapter.AppOrgAdapter;
import com.bratevex.xmds.android.adapter.AppOrgTypeAdapter;
import com.bratevex.xmds.android.bnservice.LoadAppService;
import com.bratevex.xmds.android.command.BackHandledFragment;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.service.app.AppService;
import com.bratevex.xmds.android.service.calendar.CalendarService;
import com.bratevex.xmds.android.service.result.calendar.CalendarResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.app.APPDao;
import com.bratevex.xmds.android.vo.app.AppRelation;
import com.bratevex.xmds.android.vo.calendar.Calendar;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;
import com.bratevex.xmds.android.vo.link.LinkVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 应用页：本组织的应用（分类行与单个应用）、所在群的应用和服务链接。应用数据由 LoadAppService
 * 存入本地，完成后向 refeshHandler 发送 2019，页面重读本地数据。
 */
@SuppressLint("ValidFragment")
public class AppFragment extends BackHandledFragment implements View.OnClickListener {

	/**
	 * Static so LoadAppService can reach the current page; each onCreateView replaces it.
	 */
	public static Handler refeshHandler;
	private static final int REFRESH_APP = 2019;

	private Context cxt;
	private Activity activity;
	private View v;
	private LinearLayout notice_main;
	private TextView notice_text;
	private View show;
	private LinearLayout org_main;
	private GridView org_gridView;
	private ListView org_type_list;
	private LinearLayout fwl_main;
	private ListView fwl_list;
	private LinearLayout group_main;
	private ListView group_list;
	private TextView null_info;
	private LoginUserInfo loginUserInfo;
	private Handler mHandler = new Handler();
	/**
	 * Null until LoadCalendar succeeds, so adapters built before then get null.
	 */
	private LinkedList<Calendar> calendar_list;
	private LinkedList<LinkVO> links = new LinkedList<LinkVO>();

	public AppFragment() {
	}

	public AppFragment(Context cxt, Activity activity) {
		this.cxt = cxt;
		this.activity = activity;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.app_main, container, false);
		// Overrides any context given to the constructor, so a fragment built with the no-argument
		// constructor works too.
		cxt = getActivity();
		loginUserInfo = LoginUserInfo.getIntance();
		v.findViewById(R.id.app_main_refrsh).setOnClickListener(this);
		notice_main = (LinearLayout) v.findViewById(R.id.notice_main);
		notice_text = (TextView) v.findViewById(R.id.notice_main_text);
		v.findViewById(R.id.notice_main_close).setOnClickListener(this);
		show = v.findViewById(R.id.app_main_show);
		org_main = (LinearLayout) v.findViewById(R.id.app_main_org);
		org_gridView = (GridView) v.findViewById(R.id.app_main_org_gridView);
		org_type_list = (ListView) v.findViewById(R.id.app_main_org_type_list);
		fwl_main = (LinearLayout) v.findViewById(R.id.app_main_fwl);
		fwl_list = (ListView) v.findViewById(R.id.app_main_fwl_list);
		group_main = (LinearLayout) v.findViewById(R.id.app_main_group);
		group_list = (ListView) v.findViewById(R.id.app_main_group_list);
		null_info = (TextView) v.findViewById(R.id.app_main_null);
		((TextView) v.findViewById(R.id.app_main_title)).setText(loginUserInfo.getOrg_jc() == null ? loginUserInfo.getOrg_name() : loginUserInfo.getOrg_jc());

		// The banner shows only while IS_NOTICE is set and the text is non-empty.
		if (APPConstants.IS_NOTICE && APPConstants.NOTICE_MSG != null && APPConstants.NOTICE_MSG.length() > 0) {
			notice_text.setText(APPConstants.NOTICE_MSG);
			notice_main.setVisibility(View.VISIBLE);
		} else {
			notice_main.setVisibility(View.GONE);
		}

		refeshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == REFRESH_APP) {
					ThreadFactory.getThreadDispatcher().process(new ShowApps());
				}
			}
		};
		// Local apps show at once; links and, for user type 1, pending counts arrive later and
		// update the page.
		ThreadFactory.getThreadDispatcher().process(new ShowApps());
		ThreadFactory.getThreadDispatcher().process(new LoadLinks());
		// Pending items put a count on the apps of tax-office users (user type "1").
		if ("1".equals(loginUserInfo.getUser_type())) {
			ThreadFactory.getThreadDispatcher().process(new LoadCalendar());
		}
		// With IS_UPLOAD_APP set, the service refreshes the stored apps, and the apps are reread
		// when it answers with 2019.
		if (APPConstants.IS_UPLOAD_APP) {
			cxt.startService(new Intent(cxt, LoadAppService.class));
		}
		return v;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.app_main_refrsh) {
			// Apps are reread only after the service reports back; links are fetched again
			// directly.
			cxt.startService(new Intent(cxt, LoadAppService.class));
			ThreadFactory.getThreadDispatcher().process(new LoadLinks());
		} else if (view.getId() == R.id.notice_main_close) {
			// Clearing the static flag keeps the notice hidden when the page is built again.
			APPConstants.IS_NOTICE = false;
			notice_main.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the local apps: the organisation's top-level apps (type_id "-1") go to the grid, or to
	 * the type list when other apps name them as their type; then each local group with apps.
	 */
	class ShowApps implements Runnable {
		@Override
		public void run() {
			final LinkedList<AppRelation> apps = new LinkedList<AppRelation>();
			final LinkedList<AppRelation> types = new LinkedList<AppRelation>();
			final LinkedList<Group> groups = new LinkedList<Group>();
			final Map<String, LinkedList<AppRelation>> groupApps = new HashMap<String, LinkedList<AppRelation>>();
			// An exception keeps whatever was collected so far, and those lists are still posted.
			try {
				APPDao dao = new APPDao(cxt);
				Map<String, String> map = new HashMap<String, String>();
				map.put("target_type", "1");
				map.put("target_id", loginUserInfo.getOrg_id());
				map.put("org_type", loginUserInfo.getUser_type());
				// type_id "-1" selects the top-level apps of this org and user type.
				map.put("type_id", "-1");
				for (AppRelation app : dao.getAppJoinRelations(map)) {
					// The same map is reused with this app's id as type_id: an app that any other
					// app names as its type becomes a category row. For example, an app with two
					// children goes to types and one with none goes to apps.
					map.put("type_id", app.getApp_id());
					if (dao.getAppJoinRelations(map).size() > 0) {
						types.add(app);
					} else {
						apps.add(app);
					}
				}
				Map<String, String> parammap = new HashMap<String, String>();
				parammap.put("org_id", loginUserInfo.getOrg_id());
				// Groups of types 1, 2, 3, 5 and 6 that include the current user; only those with
				// apps of their own (target_type 2) are kept.
				parammap.put("type", "1,2,3,5,6");
				parammap.put("current_user_id", loginUserInfo.getUser_id());
				LinkedList<Group> l = new GroupDAO(cxt).qryListByParms(parammap);
				if (l != null) {
					for (Group group : l) {
						Map<String, String> gmap = new HashMap<String, String>();
						gmap.put("target_type", "2");
						gmap.put("target_id", group.getId());
						LinkedList<AppRelation> ga = dao.getAppJoinRelations(gmap);
						if (ga.size() > 0) {
							groups.add(group);
							groupApps.put(group.getId(), ga);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Views are touched only on the main thread.
			mHandler.post(new Runnable() {
				public void run() {
					org_gridView.setAdapter(new AppOrgAdapter(cxt, apps, calendar_list));
					org_gridView.setVisibility(apps.isEmpty() ? View.GONE : View.VISIBLE);
					org_type_list.setAdapter(new AppOrgTypeAdapter(cxt, types, calendar_list));
					org_type_list.setVisibility(types.isEmpty() ? View.GONE : View.VISIBLE);
					// The organisation section is hidden only when both the grid and the type list
					// are empty.
					org_main.setVisibility(apps.isEmpty() && types.isEmpty() ? View.GONE : View.VISIBLE);
					group_list.setAdapter(new GroupAppAdapter(groups, groupApps));
					group_main.setVisibility(groups.isEmpty() ? View.GONE : View.VISIBLE);
					// The grid is measured in rows of 4.
					fitHeight(org_gridView, 4);
					fitHeight(org_type_list, 1);
					fitHeight(group_list, 1);
					showOrNull();
				}
			});
		}
	}

	private void showOrNull() {
		// The empty notice shows only when all three sections are hidden.
		boolean empty = org_main.getVisibility() != View.VISIBLE && group_main.getVisibility() != View.VISIBLE
				&& fwl_main.getVisibility() != View.VISIBLE;
		null_info.setVisibility(empty ? View.VISIBLE : View.GONE);
		show.setVisibility(empty ? View.GONE : View.VISIBLE);
	}

	/** The lists sit in one scrolling page, so each is as high as its rows. */
	private void fitHeight(android.widget.AbsListView listView, int columns) {
		ListAdapter adapter = listView.getAdapter();
		// Without an adapter the height is left as it is.
		if (adapter == null) return;
		int height = 0;
		// Each row's height is taken from its first item; for 9 apps in 4 columns, items 0, 4 and
		// 8 are measured, giving three rows.
		for (int i = 0; i < adapter.getCount(); i += columns) {
			View item = adapter.getView(i, null, listView);
			// Zero specs mean unspecified width and height, so each item reports its natural size.
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// A ListView adds a divider between rows, so 5 rows add 4 divider heights; a GridView adds
		// nothing, and its spacing is not counted.
		params.height = height + (listView instanceof ListView ? ((ListView) listView).getDividerHeight() * Math.max(0, adapter.getCount() - 1) : 0);
		listView.setLayoutParams(params);
	}

	/** Service links of the organisation (scope 2). */
	class LoadLinks implements Runnable {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(cxt);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
						+ APPConstants.SERVER_NAME + APPUrl.getAllLinks;
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
				nvps.add(new BasicNameValuePair("scope", "2"));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					HashMap<String, Object> map = new AppService().getLinks(rpstr);
					// Links change only on a success code with a list; failures keep the previous
					// links.
					if ("0000".equals(map.get("code")) && map.get("links") != null) {
						final LinkedList<LinkVO> l = (LinkedList<LinkVO>) map.get("links");
						mHandler.post(new Runnable() {
							public void run() {
								// Replaced on the main thread before it is bound.
								links = l;
								fwl_list.setAdapter(new AppLinkAdapter(cxt, links));
								fwl_main.setVisibility(links.isEmpty() ? View.GONE : View.VISIBLE);
								fitHeight(fwl_list, 1);
								showOrNull();
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The user's pending items, counted on the matching apps. */
	class LoadCalendar implements Runnable {
		@Override
		public void run() {
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(cxt);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
						+ APPConstants.SERVER_NAME + APPUrl.daibanList;
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
				nvps.add(new BasicNameValuePair("state", "1"));
				nvps.add(new BasicNameValuePair("opt_flag", "qry_un"));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					CalendarResult result = new CalendarService().calendarList(rpstr);
					if ("0000".equals(result.getCode()) && result.getList() != null) {
						// Apps are shown again so that the new adapters receive the counts.
						calendar_list = result.getList();
						ThreadFactory.getThreadDispatcher().process(new ShowApps());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** One row per group: its name, and its apps in a grid that the name shows or hides. */
	class GroupAppAdapter extends BaseAdapter {
		private LinkedList<Group> groups;
		private Map<String, LinkedList<AppRelation>> groupApps;
		/**
		 * Ids of collapsed groups, kept across row rebinding; a new adapter from ShowApps starts
		 * with every group open.
		 */
		private Set<String> collapsed = new HashSet<String>();

		public GroupAppAdapter(LinkedList<Group> groups, Map<String, LinkedList<AppRelation>> groupApps) {
			this.groups = groups;
			this.groupApps = groupApps;
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so everything below is reset for the bound group, including the
			// click listener.
			if (convertView == null) {
				convertView = LayoutInflater.from(cxt).inflate(R.layout.app_main_groupapp_item, null);
			}
			final Group group = groups.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.app_group_item_name);
			name.setText(group.getName());
			final ImageView icon = (ImageView) convertView.findViewById(R.id.app_group_item_icon);
			final View line = convertView.findViewById(R.id.app_group_item_greyline);
			final GridView grid = (GridView) convertView.findViewById(R.id.app_group_app);
			grid.setAdapter(new AppOrgAdapter(cxt, groupApps.get(group.getId()), calendar_list));
			boolean hidden = collapsed.contains(group.getId());
			icon.setImageResource(hidden ? R.drawable.arrow_02 : R.drawable.arrow_01);
			grid.setVisibility(hidden ? View.GONE : View.VISIBLE);
			// The grey line separates rows and is left out under the last one.
			line.setVisibility(position == groups.size() - 1 ? View.GONE : View.VISIBLE);
			name.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The state is read from the grid itself, then recorded in collapsed so that
					// rebinding keeps it.
					boolean shown = grid.getVisibility() == View.VISIBLE;
					if (shown) {
						collapsed.add(group.getId());
					} else {
						collapsed.remove(group.getId());
					}
					grid.setVisibility(shown ? View.GONE : View.VISIBLE);
					icon.setImageResource(shown ? R.drawable.arrow_02 : R.drawable.arrow_01);
					// The row's height has changed, so the whole list is measured again.
					fitHeight(group_list, 1);
				}
			});
			return convertView;
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		return false;
	}
}
