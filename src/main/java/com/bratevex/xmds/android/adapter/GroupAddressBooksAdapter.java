/*
 * Drives a two-level expandable list of address-book groups and their members. Each group row's
 * "_id" is passed with type "2" to AddressBooksDAO.qryAddressList to get that group's child
 * cursor, and group rows show the group name plus an arrow that reflects whether the group is
 * expanded. Each child row binds the member's username, mobile and mail, gives the action buttons
 * clickUser listeners, and gives the main area a touched listener. touched turns a horizontal
 * swipe into showing or hiding the action strip, and turns a near-still tap into opening the
 * member's detail screen. The listeners post UI changes through the shared mHandler and start
 * activities through mcontext.
 */
package com.bratevex.xmds.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorTreeAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.LatterActivity;
import com.bratevex.xmds.android.activity.UserInfoActivity;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.user.AddressBooks;
import com.bratevex.xmds.android.vo.user.AddressBooksDAO;

/**
 * @Class Name: GroupAddressBooksAdapter 
 * @Description: 群的适配器
 */ 
public class GroupAddressBooksAdapter extends CursorTreeAdapter 
implements AdapterView.OnItemClickListener,TextWatcher,View.OnClickListener{
	/**
	 * The inner listeners use this context to build dialogs and start activities; the call, SMS
	 * and touch paths cast it to Activity, so the adapter must be given an Activity context or
	 * those taps throw ClassCastException.
	 */
	public Context mcontext = null;
	/**
	 * Compared against each row's user_id to decide whether touch handling applies; onTouch calls
	 * getUser_id() on it, so it must not be null.
	 */
	private LoginUserInfo loginUserInfo;
	private AddressBooksDAO addressBooksDAO;
	private BNWaitDialog waitDialog;
	/**
	 * One dialog instance is shared by every row; it shows the empty-mobile message for calls and
	 * SMS and is closed by its own button.
	 */
	private BNDialog dialog;
	
	/**
	* @param cursor 行游标
	* @param context 上下文
	* @param autoRequery 启用查询
	 */
	public GroupAddressBooksAdapter(Cursor cursor,Context context, boolean autoRequery,LoginUserInfo loginUserInfo) {
		// CursorTreeAdapter keeps this as the group cursor and asks getChildrenCursor for each
		// group's members when they are needed.
		super(cursor,context,autoRequery);
		mcontext = context;
		addressBooksDAO = new AddressBooksDAO(context);
		waitDialog = new BNWaitDialog();
		dialog  = new BNDialog(context);
		this.loginUserInfo = loginUserInfo;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor c) {
		// The group's "_id" column is the parent key for the member query; the returned cursor
		// becomes that group's children in the tree.
		Cursor childCursor = addressBooksDAO.qryAddressList("2",c.getString((c.getColumnIndex("_id"))));
		return childCursor;
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor,
			boolean isExpanded, ViewGroup parent) {
		// Inflated without a parent, then bound at once so a new row already shows data when it is
		// returned.
		View view = LayoutInflater.from(context).inflate(R.layout.addressbooks_group_item, null);
		bindGroupView(view, context, cursor, isExpanded);
		return view;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
		TextView groupName = (TextView) view.findViewById(R.id.adressbooks_group_item_name);
		String group = cursor.getString(cursor.getColumnIndex("name"));
		groupName.setText(group);
		ImageView groupIcon  = (ImageView) view.findViewById(R.id.adressbooks_group_item_icon);
		// arrow_01 marks an expanded group and arrow_02 a collapsed one; the adapter rebinds the
		// row when the state changes, so the icon follows it.
		if(isExpanded){
			groupIcon.setBackgroundResource(R.drawable.arrow_01);
		}else{
			groupIcon.setBackgroundResource(R.drawable.arrow_02);
		}
	}

	@Override
	protected View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.addressbooks_org_item, null);
		bindChildView(view,context,cursor,isLastChild);
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets ExpandableListView deliver selection and click events to member
		// rows.
		return true;				
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {
			TextView name  = (TextView) view.findViewById(R.id.adressbooks_org_item_username);
			String username = cursor.getString(cursor.getColumnIndex("username"));
			// Null columns are shown as empty text; mobile and mail use setTextKeepState, which
			// keeps the TextView's existing text state, unlike setText used for the name.
			name.setText(username == null ? "" : username );	
			TextView mobile  = (TextView) view.findViewById(R.id.adressbooks_org_item_mobile);
			String mobile_ = cursor.getString(cursor.getColumnIndex("mobile"));
			mobile.setTextKeepState(mobile_ == null ? "" : mobile_);
			TextView mail = (TextView) view.findViewById(R.id.adressbooks_org_item_mail);
			String mail_= cursor.getString(cursor.getColumnIndex("mail"));
			mail.setTextKeepState(mail_ == null ?  "" : mail_);
			// These values are final so the listeners created below can capture them; each bind
			// creates new listeners, so a recycled view never keeps an older row's data.
			final String user_id = cursor.getString(cursor.getColumnIndex("user_id"));
			final String id = cursor.getString(cursor.getColumnIndex("_id"));
			final FrameLayout main   = (FrameLayout) view.findViewById(R.id.adressbooks_org_item_main);
			final LinearLayout layout   = (LinearLayout) view.findViewById(R.id.adressbooks_click_btn);
			final LinearLayout handler_all   = (LinearLayout) view.findViewById(R.id.adressbooks_org_item_handler);
			// clickUser picks its action from the clicked view's id, and this container's id
			// matches no case, so tapping the strip outside a button falls through to default and
			// does nothing.
			handler_all.setOnClickListener(new clickUser(user_id, username, mail_, mobile_, id));
			
			LinearLayout handler_call   = (LinearLayout) view.findViewById(R.id.adressbooks_handler_call);
			handler_call.setOnClickListener(new clickUser(user_id, username, mail_, mobile_, id));
			
			LinearLayout handler_sms   = (LinearLayout) view.findViewById(R.id.adressbooks_handler_sms);
			handler_sms.setOnClickListener(new clickUser(user_id, username, mail_, mobile_, id));
			
			LinearLayout handler_latter   = (LinearLayout) view.findViewById(R.id.adressbooks_handler_latter);
			handler_latter.setOnClickListener(new clickUser(user_id, username, mail_, mobile_, id));
			
			LinearLayout handler_talk   = (LinearLayout) view.findViewById(R.id.adressbooks_handler_talk);
			handler_talk.setOnClickListener(new clickUser(user_id, username, mail_, mobile_, id));
			

			// A snapshot of the row is taken because the cursor moves on to other rows, while
			// touched needs these values later when a touch arrives.
			AddressBooks addressBooks = new AddressBooks();
			addressBooks.setId(id);
			addressBooks.setUser_id(user_id);
			addressBooks.setUsername(username);
			addressBooks.setMobile(mobile_);
			addressBooks.setMail(mail_);
			
			// The listener keeps the whole row view so it can find the action strip to show or
			// hide.
			View.OnTouchListener touchListener = new touched(view,addressBooks);
			main.setOnTouchListener(touchListener);
	}

	/**
	 * Holds one row's values, fixed at bind time, and serves all four action buttons by switching
	 * on the clicked view's id.
	 */
	class clickUser implements View.OnClickListener{
		private final String user_id;
		private final String username;
		private final String mail;
		private final String mobile;
		private final String id;
		
		/**
		 * Create a new instance of GroupAddressBooksAdapter.clickUser
		 */
		public clickUser(String user_id,String username,String mail,String mobile,String id) {
			this.user_id = user_id;
			this.username = username;
			this.mail = mail;
			this.mobile = mobile;
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.adressbooks_handler_call:{
				// Dialing is offered only for a non-empty number; a null or "" mobile goes to the
				// else branch and shows the shared dialog instead.
				if(mobile !=null && !"".equals(mobile)){
					//监听确认操作，直接拨号  
					AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
					builder.setMessage("拨号产生的费用自理，是否继续操作？");  
					builder.setTitle("拨号");  
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						Intent intent = new Intent();
						// ACTION_CALL dials right away without the dialer's own screen, so it
						// needs the CALL_PHONE permission.
						intent.setAction(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:"+mobile));
						((Activity)mcontext).startActivity(intent);
					}
					}); 
					builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();  
							}  
					});   
					builder.create().show();
				}else{
					// Posting through mHandler shows the dialog on the handler's thread after the
					// current click has been handled.
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							dialog.show("手机号码为空，无法继续拨号操作", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.close();
								}
							});
						}
					});
				}
				break;
			}
			case R.id.adressbooks_handler_sms:{
				if(mobile != null && !"".equals(mobile)){
					//监听确认操作，直接发短信  
					AlertDialog.Builder builderCancel = new AlertDialog.Builder(mcontext);
					builderCancel.setMessage("发短信产生的费用自理，是否继续操作？");  
					builderCancel.setTitle("发短信");  
					builderCancel.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
					   	// An "smsto:" URI with ACTION_SENDTO opens an SMS composer addressed to
					   	// this number.
					   	Uri uri = Uri.parse("smsto:"+mobile);
					    Intent it = new Intent(Intent.ACTION_SENDTO, uri); 
					    ((Activity)mcontext).startActivity(it);
					}
					}); 
					builderCancel.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();  
							}  
					});   
					builderCancel.create().show();
				}else{
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							dialog.show("手机号码为空，无法继续发短信操作", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.close();
								}
							});
						}
					});
				}
				break;
			}
			case R.id.adressbooks_handler_latter:{
				Intent intent = new Intent();
				// LatterActivity receives the member's display name and user id as the recipient.
				intent.setClass(mcontext, LatterActivity.class);
				intent.putExtra("receive_realname", username);
				intent.putExtra("receive_id", user_id);
				mcontext.startActivity(intent);
				break;
			}
			case R.id.adressbooks_handler_talk:{
				Intent intent_talk = new Intent();
				intent_talk.setClass(mcontext, GroupTalkActivity.class);
				// The row's user_id and username are sent as the group id and name, with group
				// type fixed at "3".
				intent_talk.putExtra("GROUP_ID", user_id);
				intent_talk.putExtra("GROUP_NAME", username);
				intent_talk.putExtra("GROUP_TYPE", "3");
				mcontext.startActivity(intent_talk);
				break;
			}
			default:break;
			}
		}
	}
	
	class clickGroupAdress implements View.OnClickListener{
		private final String user_id;
		private final String username;
		private final String mail;
		private final String mobile;
		private final String id;
		
		/**
		 * Create a new instance of GroupAddressBooksAdapter.clickGroupAdress
		 */
		public clickGroupAdress(String user_id,String username,String mail,String mobile,String id) {
			this.user_id = user_id;
			this.username = username;
			this.mail = mail;
			this.mobile = mobile;
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(mcontext, UserInfoActivity.class);
			intent.putExtra("USER_ID", user_id);
			intent.putExtra("USER_REALNAM", username);
			intent.putExtra("TXL_MAIL", mail);
			intent.putExtra("TXL_MOBILE", mobile);
			// IS_TXL and ADDRESSBOOK_ID are added only when this row belongs to the logged-in
			// user.
			if(user_id.equals(loginUserInfo.getUser_id())){
				intent.putExtra("IS_TXL", true);
				intent.putExtra("ADDRESSBOOK_ID", id);
			}
			((Activity)mcontext).startActivity(intent);
		}
	}
	
	/**
	 * Per-row swipe and tap detector: DOWNX holds the x of the last press, and is_Show tracks
	 * whether the action strip is currently shown.
	 */
	class touched implements View.OnTouchListener {
		private final View view;
		private  AddressBooks addressBooks;
		private boolean is_Show = false;
		private double DOWNX = 0;
		private double UPX = 0;
		public touched(View view,AddressBooks addressBooks) {
			this.view = view;
			this.addressBooks = addressBooks;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			//判断原来是否就是自己，如果是自己，背景不处理、事件也不处理
			if(!loginUserInfo.getUser_id().equals(addressBooks.getUser_id())){
				final LinearLayout handler_all   = (LinearLayout) view.findViewById(R.id.adressbooks_org_item_handler);
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:{
					// Returning true on DOWN is needed for this view to receive the matching UP
					// event.
					DOWNX = event.getX();
					return true;
				}
				case MotionEvent.ACTION_UP:{
					UPX = event.getX();
					// Half the strip width is the swipe threshold; for example, a 200px strip
					// gives a threshold of 100.
					final int actionW  = handler_all.getWidth();
					// With the strip shown, a move under the threshold hides it; with a 200px
					// strip, a 30px move or a plain tap (0px) closes it.
					if(Math.abs(UPX - DOWNX) < actionW/2 && is_Show){
						is_Show = false;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								handler_all.setVisibility(View.GONE);
							}
						});
					}
					// Opening needs a move of at least half the strip width and more than 5px, so
					// a tap never opens a strip with zero width; for example, a 120px swipe on a
					// 200px strip shows it.
					if(Math.abs(UPX - DOWNX) >= actionW/2 && Math.abs(UPX - DOWNX) > 5 && !is_Show){
						is_Show = true;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								handler_all.setVisibility(View.VISIBLE);
							}
						});
					}
					//如果是点击事件,跳转USER_INFO_VIEW
					if(Math.abs(UPX - DOWNX) <= 5 && !loginUserInfo.getUser_id().equals(addressBooks.getUser_id())){
						Intent intent = new Intent();
						intent.setClass(mcontext, UserInfoActivity.class);
						intent.putExtra("USER_ID", addressBooks.getUser_id());
						intent.putExtra("USER_REALNAM", addressBooks.getUsername());
						intent.putExtra("TXL_MAIL", addressBooks.getMail() == null ? "" : addressBooks.getMail());
						intent.putExtra("TXL_MOBILE", addressBooks.getMobile() == null ? "" : addressBooks.getMobile());
						if(addressBooks.getUser_id().equals(loginUserInfo.getUser_id())){
							intent.putExtra("IS_TXL", true);
							intent.putExtra("ADDRESSBOOK_ID", addressBooks.getId());
						}
						((Activity)mcontext).startActivity(intent);
					}
					// DOWNX is reset to the release point, so a stale press position does not
					// carry into the next gesture.
					DOWNX = event.getX();
					return true;
				}
				}
			}
			// Events other than DOWN and UP, and every event on the user's own row, return false
			// so other handlers can take them.
			return false;
		}
	}
	
	
	/**Handler **/
	private Handler mHandler = new Handler();
	
	/**
	 * 分组视图
	 */
	static class GroupViewHolder{
		LinearLayout group;
		TextView groupName;
		ImageView groupIcon;
	}
	
}
