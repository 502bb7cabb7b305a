/*
 * Shows the organisation's feed of posts in a pull-to-refresh list, filling it first from the
 * local DynamicDAO cache and then from a paged HTTP POST. Worker threads (AddLocalDynamicAction,
 * GetDynamicAction) hand result lists to refrshHandler as AddFlag messages, and they post all
 * other view work through mHandler. refrshHandler replaces or extends the shared list field, moves
 * the paging cursor localFristId and calls RefrshListView. A full refresh rewrites the cache, and
 * a post returned from SendDynamicActivity is cached and placed at the top of the list.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.DynamicAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNDynamicListView;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.dynamic.DynamicService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.dynamic.DynamicDAO;
import com.bratevex.xmds.android.vo.dynamic.DynamicVO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 *
 * 功能描述：动态
 */
public class DynamicActivity extends BratevexActivity {

	private BNDynamicListView listView;
	/**
	 * Created with the activity on the main thread, so every Runnable posted here runs on the UI
	 * thread; the worker threads use it for the dialog, toasts and visibility changes.
	 */
	private Handler mHandler = new Handler();
	private ImageView animView;
	AnimationDrawable splashAnim;
	private TextView title, back_find;
	private LoginUserInfo loginUser;
	private BNWaitDialog dia;
	private BNDialog infoDia;
	private Button editBtn;
	/**
	 * Backing list handed to the DynamicAdapter in initView; later updates change it in place and
	 * then notify the adapter instead of building a new one.
	 */
	private LinkedList<DynamicVO> list;
	/** 异常信息 */
	private String msg;
	/**
	 * Local post cache: read at start-up, cleared and refilled after each full refresh, and added
	 * to for each post just sent.
	 */
	private DynamicDAO dao;
	private Handler refrshHandler;
	/**
	 * Message.what that both loaders use to hand a fetched list to refrshHandler.
	 */
	private int AddFlag = 8001;
	/** 点击“加载更多”时 */
	private int AddMoreFlag = 8002;
	/** 每次获取留言条数 **/
	private int pageSize = 15;
	/** 当前列表最后一条记录的ID，供分页查询用 */
	private String localFristId = "";
	private LinearLayout nullInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic);
		loginUser = LoginUserInfo.getIntance();
		list = new LinkedList<DynamicVO>();
		// Runs on the main thread. A message whose arg1 is not AddMoreFlag (a new Message has arg1
		// 0) replaces the list; otherwise the items are appended. Example: 15 posts are shown and
		// a load-more returns 15 with arg1 8002, so the list grows to 30 and localFristId becomes
		// the ID of the 30th post, which the next page request sends as message_id.
		refrshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == AddFlag) {
					if (msg.arg1 != AddMoreFlag) {
						list.clear();
					}
					LinkedList<DynamicVO> l = (LinkedList<DynamicVO>) msg.obj;
					// Both senders only send non-empty lists, so l.size() - 1 is a valid index.
					localFristId = l.get(l.size() - 1).getId();
					for (int i = 0; i < l.size(); i++) {
						list.add(l.get(i));
					}
					RefrshListView();
				}
			}
		};
		initView();
	}

	/**
	 * Gets the DynamicAdapter even when the ListView has wrapped it in a HeaderViewListAdapter,
	 * which it does once headers or footers are added. It then notifies that adapter, or attaches
	 * a new one if none is set. Finally it posts a swap between the list and the empty-state
	 * layout, chosen by whether list has items.
	 */
	public void RefrshListView() {
		final DynamicAdapter adapter;
		if (listView.getAdapter() instanceof HeaderViewListAdapter) {
			final HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) listView.getAdapter();
			adapter = (DynamicAdapter) listAdapter.getWrappedAdapter();
		} else {
			adapter = (DynamicAdapter) listView.getAdapter();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();

		} else {
			listView.setAdapter(new DynamicAdapter(DynamicActivity.this, list));
		}
		if (list != null && list.size() > 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listView.setVisibility(View.VISIBLE);
					nullInfo.setVisibility(View.GONE);
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listView.setVisibility(View.GONE);
					nullInfo.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Must run after refrshHandler exists, because it ends by starting AddLocalDynamicAction,
	 * which sends its result to that handler; org 1 users keep the send button and see the
	 * personal-share title.
	 */
	public void initView() {
		dia = new BNWaitDialog();
		dao = new DynamicDAO(this);
		editBtn = (Button) findViewById(R.id.dynamic_add_btn);
		if (!"1".equals(loginUser.getOrg_id())) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					editBtn.setVisibility(View.GONE);
				}
			});
		}
		editBtn.setOnClickListener(this);

		back_find = (TextView) findViewById(R.id.dynamic_back_find);
		back_find.setOnClickListener(this);
		title = (TextView) findViewById(R.id.dynamic_title);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if ("1".equals(loginUser.getOrg_id())) {
					title.setText("个人分享");
				} else {
					title.setText("动态");
				}
			}
		});
		// Replaces the list made in onCreate; the adapter and refrshHandler both read this field,
		// so both work on this instance.
		list = new LinkedList<DynamicVO>();
		listView = (BNDynamicListView) findViewById(R.id.dynamic_list_view);
		listView.setAdapter(new DynamicAdapter(DynamicActivity.this, list));

		// Pull-to-refresh reloads from the first page, while load-more fetches the page after
		// localFristId; each request runs on its own thread.
		listView.setonRefreshListener(new BNDynamicListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new Thread(new GetDynamicAction(true)).start();
			}
		});
		listView.setAddMoreListen(new BNDynamicListView.AddMoreListen() {
			@Override
			public void addMore() {
				new Thread(new GetDynamicAction(false)).start();
			}
		});
		nullInfo = (LinearLayout) findViewById(R.id.dynamic_null_info);
		new Thread(new AddLocalDynamicAction()).start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dynamic_add_btn) {
			Intent intent = new Intent();
			intent.setClass(this, SendDynamicActivity.class);
			// Request code 2 is matched in onActivityResult to pick up the post just sent.
			startActivityForResult(intent, 2);
		} else if (v.getId() == R.id.dynamic_back_find) {
			// Back opens the platform main screen for org 1 users and FindActivity for everyone
			// else, passing target FIND, and closes this screen.
			Intent intent = new Intent();
			intent.putExtra("target", "FIND");
			if ("1".equals(loginUser.getOrg_id())) {
				intent.setClass(this, PlatformMainActivity.class);
			} else {
				intent.setClass(this, FindActivity.class);
			}
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Builds the new post from whichever extras came back and stamps it with the current user
		// and organisation. It caches the post and adds it to the head of the list so it appears
		// first.
		if (requestCode == 2 && data != null) {
			DynamicVO VO = new DynamicVO();
			if (data.hasExtra("REAL_NAME")) VO.setRealName(data.getStringExtra("REAL_NAME"));
			if (data.hasExtra("CONTENT")) VO.setContent(data.getStringExtra("CONTENT"));
			if (data.hasExtra("PIC_URL")) VO.setPic_url(data.getStringExtra("PIC_URL"));
			if (data.hasExtra("PHOTO")) VO.setPhoto(data.getStringExtra("PHOTO"));
			if (data.hasExtra("ADD_TIME")) VO.setAddtime(data.getStringExtra("ADD_TIME"));
			if (data.hasExtra("ID")) VO.setId(data.getStringExtra("ID"));
			VO.setUser_id(loginUser.getUser_id());
			VO.setOrg_id(loginUser.getOrg_id());
			VO.setIS_SEND_SHOW(true);
			dao.saveDynamic(VO);
			list.addFirst(VO);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					RefrshListView();
				}
			});
		}
	}

	/**
	 * Fetches one page of posts off the UI thread: isgetNew true means a full refresh from the
	 * top, resetting the cursor and replacing the cache; false means load the page after
	 * localFristId and append it.
	 */
	class GetDynamicAction implements Runnable {
		private boolean isgetNew = true;

		public GetDynamicAction(boolean isgetNew) {
			this.isgetNew = isgetNew;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// 清除上一次请求的提示信息
			msg = null;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// 显示等待框
					dia.show(DynamicActivity.this, true, false);
				}
			});

			try {
				if (isgetNew) {
					// Clearing the cursor sends an empty message_id, so a refresh does not
					// continue from the last page shown.
					localFristId = "";
				}
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(DynamicActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.getDynamicUrl;


				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				//机构编号
				nvps.add(new BasicNameValuePair("org_id", loginUser.getOrg_id()));
				//数据条数
				nvps.add(new BasicNameValuePair("pageSize", pageSize + ""));
				//分页起始编号
				nvps.add(new BasicNameValuePair("message_id", localFristId));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				// Asks for a compressed body; the response is read through UnGzip below.
				request.addHeader("Accept-Encoding", "gzip, deflate");

				/*-------- 调用 --------*/
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());

					Map<String, Object> resMap = new DynamicService().getAllDynamic(rpstr);
					String returnCode = (String) resMap.get("code");
					// "0000" is the success code; a success with no allDynamic key or an empty
					// list sends nothing, so the shown list stays as it was.
					if ("0000".equals(returnCode)) {
						if (resMap.containsKey("allDynamic")) {
							final LinkedList<DynamicVO> l = (LinkedList<DynamicVO>) resMap.get("allDynamic");
							if (l != null && l.size() > 0) {

								// This local Message hides the msg error-text field only within
								// this block.
								Message msg = new Message();
								msg.what = AddFlag;
								msg.obj = l;
								if (!isgetNew) {
									msg.arg1 = AddMoreFlag;
								}
								// The UI update is queued before the cache is rewritten, so the
								// list does not wait for the database writes.
								refrshHandler.sendMessage(msg);
								if (isgetNew) {
									// Only a full refresh replaces the cache, so the cache holds
									// the first page and not pages loaded later.
									dao.delete();
									for (int i = 0; i < l.size(); i++) {
										dao.saveDynamic(l.get(i));
									}
								}
							}
						}
					} else {
						// 服务端返回的错误提示
						if ((String) resMap.get("message") != null && !"".equals((String) resMap.get("message"))) {
							msg = (String) resMap.get("message");
						} else {
							// Fallback text when a failed response carries no message.
							msg = "请求超时";
						}
					}

				} else {
					// Any status other than 200 is reported to the user as a timeout.
					msg = "请求超时，请稍后重试";
				}
			} catch (SocketException e) {
				msg = "请求超时，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException is an InterruptedIOException, not a SocketException, so
				// it reaches this branch despite the earlier catch.
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// Runs on every outcome: closes the dialog, ends whichever of the refresh or
				// load-more indicators started this request, and toasts any error text left in
				// msg.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dia.closeDialog();
					}
				});
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isgetNew) {
							listView.onRefreshComplete();
						} else {
							listView.onLoadMoreComplete();
						}
					}
				});

				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DynamicActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Errors while closing the dialog are ignored so that super.onDestroy() still runs.
		try {
			dia.closeDialog();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Start-up loader: if the cache holds posts for the user's organisation, it sends them to
	 * refrshHandler with arg1 0, which replaces the list, and makes no network request until the
	 * user pulls to refresh. With an empty cache it shows the empty-state view and starts a full
	 * refresh.
	 */
	class AddLocalDynamicAction implements Runnable {
		@Override
		public void run() {
			LinkedList<DynamicVO> l = dao.getAllDynamic(loginUser.getOrg_id());
			if (l != null && l.size() > 0) {
				Message msg = new Message();
				msg.what = AddFlag;
				msg.obj = l;
				refrshHandler.sendMessage(msg);
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						RefrshListView();
					}
				});
				new Thread(new GetDynamicAction(true)).start();
			}
		}
	}
}
