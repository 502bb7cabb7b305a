/*
 * Shows a list of recommended groups, each row with a default group picture, the group name and a
 * join button, and asks the image loader for the group's photo. Tapping join starts a new thread
 * that posts the logged-in user's id and the row's group id as a UTF-8 form to the server's join
 * address and parses the reply. Each UI step of a join goes through the handler built with the
 * adapter: showing the wait dialog, removing the joined group and refreshing, closing the dialog
 * and showing any error. The shared msg field carries the error text from the worker thread to the
 * final dialog.
 */
package com.bratevex.xmds.android.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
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
import com.bratevex.xmds.android.vo.group.Group;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 推荐群组适配器
 */
public class GroupListTjAdapter extends BaseAdapter {
    private Context cxt;
    /**
     * Held by reference, so a group removed after a successful join also disappears from the
     * caller's list.
     */
    private List<Group> list;
    /**
     * msg holds the error text of the latest join; it is reset when a request starts and read when
     * the error dialog runs.
     */
    private String group_id, msg;
    /**
     * A single holder field that each getView call overwrites with the holder of the row being
     * bound.
     */
    private ViewHolder viewHolder = null;
    private ImageLoaderSD imageLoader;
    private LoginUserInfo loginUserInfo;
    private BNWaitDialog wd;
    private BNDialog bnDialog;
    /**
     * Created on the thread that builds the adapter, so every posted runnable runs on that
     * thread's looper; the adapter must be built on a thread that has one, such as the UI thread.
     */
    private Handler mHandler = new Handler();

    public GroupListTjAdapter(List<Group> list, Context cxt) {
        this.list = list;
        this.cxt = cxt;
        this.imageLoader = new ImageLoaderSD(cxt);
        this.loginUserInfo = LoginUserInfo.getIntance();
        wd = new BNWaitDialog();
        bnDialog = new BNDialog(cxt);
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
        // The position doubles as the id, so ids shift once a joined group is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its views cached in the tag only once; recycled rows reuse the
        // cached holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(cxt).inflate(R.layout.group_vlist_tj, null);
            viewHolder = new ViewHolder();
            viewHolder.PicImageView = (ImageView) convertView.findViewById(R.id.grouptj_pic);
            viewHolder.NameTextView = (TextView) convertView.findViewById(R.id.grouptj_name);
            viewHolder.Btn = (LinearLayout) convertView.findViewById(R.id.grouptj_join);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Group VO = list.get(position);
        // The default picture is set first so a recycled row does not show the previous group's
        // picture while the photo loads.
        viewHolder.PicImageView.setImageDrawable(cxt.getResources().getDrawable(R.drawable.qun_mr));
        viewHolder.NameTextView.setText(VO.getName());
        // A fresh listener is set on every bind so the click uses this row's group, not the one
        // the recycled view last showed.
        viewHolder.Btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request runs on a new thread because Android does not allow network calls on
                // the main thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Cleared so that an error from an earlier join is not shown again after
                        // this one succeeds.
                        msg = null;
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Posted before the request starts, so it is queued ahead of the
                                // close posted in the finally block.
                                wd.show(cxt, "正在请求服务器，请稍候", false, false);
                            }
                        });
                        try {
                            HttpClient httpClient = HttpClientUtil.getSafeHttpClient(cxt);
                            String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":"
                                    + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.joinGroup;
                            Log.e("url", url);
                            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                            nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));
                            nvps.add(new BasicNameValuePair("group_id", VO.getId()));
                            HttpPost request = new HttpPost(url);
                            request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                            // Because gzip is requested, the body is read through UnGzip below.
                            request.addHeader("Accept-Encoding", "gzip, deflate");
                            HttpResponse response = httpClient.execute(request);
                            // Only a 200 reply is parsed; any other status ends with the generic
                            // busy message.
                            if (response.getStatusLine().getStatusCode() == 200) {
                                String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
                                GroupService groupService = new GroupService();
                                WSResult wsResult = groupService.rootParser(rpstr);
                                // A code of "0000" means the join succeeded. Any other code uses
                                // the server's message or, when it is empty, the busy text. A null
                                // message passes the empty check and leaves msg null, so no dialog
                                // is shown.
                                if ("0000".equals(wsResult.getCode())) {
                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Removes the first element equal to this row's group
                                            // and redraws, on the UI thread where the list is
                                            // read.
                                            list.remove(VO);
                                            notifyDataSetChanged();
                                        }

                                    });
                                } else {
                                    if (!"".equals(wsResult.getMessage())) {
                                        msg = wsResult.getMessage();
                                    } else {
                                        msg = "服务器正忙，请稍后重试";
                                    }
                                }
                            } else {
                                msg = "服务器正忙，请稍后重试";
                            }
                        } catch (BusinessRuntimeException e) {
                            // A business error shows its own message; every other exception is
                            // replaced by the generic text.
                            msg = e.getMessage();
                            e.printStackTrace();
                        } catch (Exception e) {
                            msg = "服务器正忙，请稍后重试。";
                            e.printStackTrace();
                        } finally {
                            // The close is always posted, whatever happened above, and it runs
                            // after the earlier show because both share the handler's queue.
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    wd.closeDialog();
                                }
                            });
                            // On success msg stays null, so only failures open the message dialog.
                            if (msg != null && !"".equals(msg)) {
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The message is read from the field when this runnable
                                        // runs, not when it is posted.
                                        bnDialog.show(msg, new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                bnDialog.close();
                                            }
                                        });

                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
        });
        imageLoader.loadImage(VO.getPhoto(), viewHolder.PicImageView, false, true);
        return convertView;
    }

    private void closeWin() {
        // Posts closing the wait dialog to the handler's thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                wd.closeDialog();
            }
        });
    }

    /**
     * Caches the row's picture, name and join button so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        /** 图片 */
        ImageView PicImageView;
        /** 标题 */
        TextView NameTextView;
        /** 按钮 */
        LinearLayout Btn;
    }

}
