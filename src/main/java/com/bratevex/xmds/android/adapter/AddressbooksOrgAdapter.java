/*
 * Binds address-book entries to rows, showing name, mobile and mail as empty text when null. Each
 * bind wires two gestures on the contact area: a tap opens UserInfoActivity, and a long press
 * toggles the action bar. The four action buttons share one listener that hands the button id and
 * the entry to handle, which dials, sends an SMS, opens a letter or opens a chat. Entries whose
 * user id matches the logged-in user get neither the details screen nor the actions.
 */
package com.bratevex.xmds.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.LatterActivity;
import com.bratevex.xmds.android.activity.UserInfoActivity;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.user.AddressBooks;

import java.util.LinkedList;

/**
 * 通讯录列表（组织、个人）。A tap on a contact opens its details; a long press shows or hides the
 * bar with call, SMS, letter and chat. The list is the caller's own, shown after
 * notifyDataSetChanged.
 */
public class AddressbooksOrgAdapter extends BaseAdapter {

	private LinkedList<AddressBooks> list;
	private Context cxt;
	/**
	 * Singleton taken once at construction; isSelf compares against its user_id at each bind.
	 */
	private LoginUserInfo loginUserInfo;

	public AddressbooksOrgAdapter(LinkedList<AddressBooks> list, Context cxt) {
		this.list = list;
		this.cxt = cxt;
		loginUserInfo = LoginUserInfo.getIntance();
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
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(R.layout.addressbooks_org_item, null);
		}
		final AddressBooks book = list.get(position);
		((TextView) convertView.findViewById(R.id.adressbooks_org_item_username)).setText(book.getUsername() == null ? "" : book.getUsername());
		((TextView) convertView.findViewById(R.id.adressbooks_org_item_mobile)).setText(book.getMobile() == null ? "" : book.getMobile());
		((TextView) convertView.findViewById(R.id.adressbooks_org_item_mail)).setText(book.getMail() == null ? "" : book.getMail());
		final LinearLayout handler_all = (LinearLayout) convertView.findViewById(R.id.adressbooks_org_item_handler);
		// Hidden again on every bind because a recycled row may still show the bar of its previous
		// entry.
		handler_all.setVisibility(View.GONE);
		// With no logged-in user id, no row counts as self.
		final boolean isSelf = loginUserInfo.getUser_id() != null && loginUserInfo.getUser_id().equals(book.getUser_id());
		View contact = convertView.findViewById(R.id.adressbooks_click_btn);
		// A long press shows or hides the actions; neither works on oneself.
		contact.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (!isSelf) {
					handler_all.setVisibility(handler_all.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
				// Returns true so that the long press is consumed and does not also fire the
				// click.
				return true;
			}
		});
		contact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isSelf) return;
				Intent intent = new Intent(cxt, UserInfoActivity.class);
				intent.putExtra("USER_ID", book.getUser_id());
				intent.putExtra("USER_REALNAM", book.getUsername());
				// A null mail or mobile is passed as "" rather than left out.
				intent.putExtra("TXL_MAIL", book.getMail() == null ? "" : book.getMail());
				intent.putExtra("TXL_MOBILE", book.getMobile() == null ? "" : book.getMobile());
				// A personal address book entry can be edited from the details.
				if ("3".equals(book.getShow_type())) {
					intent.putExtra("IS_TXL", true);
					intent.putExtra("ADDRESSBOOK_ID", book.getId());
				}
				cxt.startActivity(intent);
			}
		});
		// One listener per bind, holding the entry bound this time.
		View.OnClickListener action = new View.OnClickListener() {
			public void onClick(View v) {
				handle(v.getId(), book);
			}
		};
		convertView.findViewById(R.id.adressbooks_handler_call).setOnClickListener(action);
		convertView.findViewById(R.id.adressbooks_handler_sms).setOnClickListener(action);
		convertView.findViewById(R.id.adressbooks_handler_latter).setOnClickListener(action);
		convertView.findViewById(R.id.adressbooks_handler_talk).setOnClickListener(action);
		return convertView;
	}

	private void handle(int id, final AddressBooks book) {
		final String mobile = book.getMobile();
		// Call and SMS share the empty check and the confirm dialog; the call flag picks their
		// texts and the intent.
		if (id == R.id.adressbooks_handler_call || id == R.id.adressbooks_handler_sms) {
			final boolean call = id == R.id.adressbooks_handler_call;
			// A null or empty mobile only shows a toast; no dialog opens.
			if (mobile == null || "".equals(mobile)) {
				Toast.makeText(cxt, call ? "手机号码为空，无法继续拨号操作" : "手机号码为空，无法继续发短信操作", Toast.LENGTH_SHORT).show();
				return;
			}
			new AlertDialog.Builder(cxt).setTitle(call ? "拨号" : "发短信")
					.setMessage(call ? "拨号产生的费用自理，是否继续操作？" : "发短信产生的费用自理，是否继续操作？")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A call uses ACTION_CALL with a tel: URI, an SMS uses ACTION_SENDTO
							// with an smsto: URI.
							Intent intent = call ? new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile))
									: new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile));
							cxt.startActivity(intent);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		} else if (id == R.id.adressbooks_handler_latter) {
			// The letter screen gets the receiver's real name and user id.
			Intent intent = new Intent(cxt, LatterActivity.class);
			intent.putExtra("receive_realname", book.getUsername());
			intent.putExtra("receive_id", book.getUser_id());
			cxt.startActivity(intent);
		} else if (id == R.id.adressbooks_handler_talk) {
			Intent intent = new Intent(cxt, GroupTalkActivity.class);
			// A one-to-one chat uses the user id as GROUP_ID with type "3", the same type that
			// IMMessageGetService gives person conversations.
			intent.putExtra("GROUP_ID", book.getUser_id());
			intent.putExtra("GROUP_NAME", book.getUsername());
			intent.putExtra("GROUP_TYPE", "3");
			cxt.startActivity(intent);
		}
	}
}
