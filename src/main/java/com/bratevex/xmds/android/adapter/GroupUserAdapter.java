/*
 * Lists the members of one group with name, default face and a photo from the image loader. When
 * the viewer is a manager ("1"), every row except the viewer's own shows a delete control. Tapping
 * it posts a confirm dialog. Confirming starts a thread that posts the member's user id, the group
 * id and a state value to the server's group-user update address. On a "0000" reply the row is
 * removed on the UI thread; any error text is shown as a toast. The handler carries every UI step
 * back to its thread, and the shared msg field carries the error text from the worker.
 */
package com.bratevex.xmds.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.GroupUserInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class GroupUserAdapter extends BaseAdapter {
    /**
     * Held by reference, so a removed member also disappears from the caller's list.
     */
    private LinkedList<GroupUserInfo> list;
    private Context cxt;
    /**
     * isManager is compared with "1" to decide whether delete controls appear; group_id is sent
     * with every removal request.
     */
    private String isManager, group_id;
    /**
     * Error text of the latest removal, written by the worker thread and read by the toast
     * runnable.
     */
    private String msg;
    /**
     * Created on the thread that builds the adapter, so all posted UI work runs on that thread's
     * looper.
     */
    private Handler mHandler = new Handler();
    private ImageLoaderSD imageLoader;
    private BNWaitDialog wd;
    private LoginUserInfo loginUserInfo;

    public GroupUserAdapter(LinkedList<GroupUserInfo> list, Context cxt, String isManager, String group_id) {
        this.list = list;
        this.cxt = cxt;
        this.isManager = isManager;
        this.group_id = group_id;
        this.imageLoader = new ImageLoaderSD(cxt);
        wd = new BNWaitDialog();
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
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(cxt).inflate(R.layout.group_vlist_user, null);
            viewHolder = new ViewHolder();
            viewHolder.ICONImageView = (ImageView) convertView.findViewById(R.id.group_user_pic);
            viewHolder.nAMETextView = (TextView) convertView.findViewById(R.id.group_user_name);
            viewHolder.delTextView = (TextView) convertView.findViewById(R.id.group_user_delUser);
            viewHolder.delImageView = (ImageView) convertView.findViewById(R.id.group_user_delUserICON);
            // The selector background is set only when a row is inflated, since recycled rows keep
            // it.
            convertView.setBackgroundResource(R.drawable.group_list_selector);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GroupUserInfo groupuser = list.get(position);
        if (groupuser != null) {
            viewHolder.nAMETextView.setText(groupuser.getRealname());
            // Both checks must pass: with isManager "1" but the row's user id equal to the
            // logged-in id, the controls stay hidden, so a manager never sees a delete control on
            // their own row.
            if ("1".equals(isManager) && !loginUserInfo.getUser_id().equals(groupuser.getUser_id())) {
                // A new listener is bound with this row's position each time; the list redraws
                // after a removal, which rebinds rows with their new positions.
                viewHolder.delTextView.setOnClickListener(new delUser(position));
                viewHolder.delTextView.setVisibility(View.VISIBLE);
                viewHolder.delImageView.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the controls from layout and also clears them from a recycled row
                // that showed them before.
                viewHolder.delTextView.setVisibility(View.GONE);
                viewHolder.delImageView.setVisibility(View.GONE);
            }
            viewHolder.ICONImageView.setImageDrawable(cxt.getResources().getDrawable(R.drawable.person_mr));
            // The default face is set first so a recycled row does not show the previous member's
            // photo while the new one loads.
            imageLoader.loadImage(list.get(position).getPhoto(), viewHolder.ICONImageView, false, true);
        }
        return convertView;
    }

    /**
     * Posts closing the wait dialog to the handler's thread.
     */
    private void closeWin() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                wd.closeDialog();
            }
        });
    }

    /**
     * Caches each row's face, name and delete controls so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        ImageView ICONImageView;
        TextView nAMETextView;
        TextView delTextView;
        ImageView delImageView;
    }

    /**
     * Click handler for one row's delete control; pos is the list index at bind time, and it is
     * used both for the request and for the later removal.
     */
    class delUser implements View.OnClickListener {
        public int pos;

        public delUser(int p) {
            pos = p;
        }

        @Override
        public void onClick(View v) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
                    // Not cancelable, so the dialog closes only through its two buttons.
                    builder.setMessage("确认删除此成员？").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // Cleared so that an error from an earlier removal is not
                                    // shown after this one succeeds.
                                    msg = null;
                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Posted before the request starts, so it is queued
                                            // ahead of the close in the finally block.
                                            wd.show(cxt, false, false);
                                        }
                                    });
                                    try {
                                        HttpClient httpClient = HttpClientUtil.getSafeHttpClient(cxt);
                                        String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
                                                + APPUrl.updGroupUser;
                                        HttpPost request = new HttpPost(url);
                                        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                                        // The member's id is read from the list at pos when the
                                        // worker runs, not when the button was bound.
                                        nvps.add(new BasicNameValuePair("user_id", list.get(pos).getUser_id()));
                                        nvps.add(new BasicNameValuePair("group_id", group_id));
                                        nvps.add(new BasicNameValuePair("state", "5"));
                                        request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                                        request.addHeader("Accept-Encoding", "gzip, deflate");
                                        HttpResponse response = httpClient.execute(request);
                                        // Only a 200 reply is parsed; any other status gives the
                                        // fallback message.
                                        if (response.getStatusLine().getStatusCode() == 200) {
                                            String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
                                            GroupService groupService = new GroupService();
                                            WSResult wsResult = groupService.rootParser(rpstr);
                                            // "0000" means success. Any other code uses the
                                            // server's message or, when it is empty, the fallback.
                                            // A null message leaves msg null, so no toast appears.
                                            if ("0000".equals(wsResult.getCode())) {
                                                mHandler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // Removed on the UI thread, together with the refresh.
                                                        list.remove(pos);
                                                        notifyDataSetChanged();
                                                    }
                                                });
                                            } else {
                                                if (!"".equals(wsResult.getMessage())) {
                                                    msg = wsResult.getMessage();
                                                } else {
                                                    msg = "服务器穿越啦";
                                                }
                                            }
                                        } else {
                                            msg = "服务器穿越啦";
                                        }
                                    } catch (BusinessRuntimeException e) {
                                        // A business error shows its own message; every other
                                        // exception is replaced by the generic busy text.
                                        msg = e.getMessage();
                                    } catch (Exception e) {
                                        msg = "服务器繁忙，请稍后重试";
                                    } finally {
                                        // The close is always posted; the error path below posts
                                        // another close together with the toast.
                                        closeWin();
                                        if (msg != null && !"".equals(msg)) {
                                            mHandler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    wd.closeDialog();
                                                    // The toast reads msg when it runs, not when it is
                                                    // posted.
                                                    Toast.makeText(cxt, msg, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            }).start();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling closes the dialog without sending anything.
                            dialog.cancel();
                        }
                    });
                    builder.create();
                    builder.show();
                }
            });
        }
    }
}
