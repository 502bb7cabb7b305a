/*
 * Shows one group's details and settings, lets the user join, leave or disband it, and lets a
 * manager change its labels, intro, slogan and picture. onCreate reads the group id and initVIew
 * wires every clickable view to onClick, then starts getData on a worker thread; a successful
 * reply goes through showData, which sets the member and manager flags and fills the widgets. Each
 * network action is a Runnable on its own thread: it shows the shared wait dialog through
 * mHandler, writes any error text into the shared msg field, and in its finally block closes the
 * dialog and shows msg. The tx and yxj option cells are saved to and restored from the local
 * GroupDAO row for this group. Changing the picture chains activity results: camera or gallery,
 * then the system crop activity, then updatePhoto uploads the cropped file.
 */
package com.bratevex.xmds.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.bnservice.IMMsgServiceUtil;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.command.SelectPicPopupWindow;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.service.entity.GroupLabelInfo;
import com.bratevex.xmds.android.service.entity.GroupUsre;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.service.result.group.GroupDetailResult;
import com.bratevex.xmds.android.service.result.group.GroupUpdateResult;
import com.bratevex.xmds.android.service.result.sysconfig.SysconfigResult;
import com.bratevex.xmds.android.service.sysconfig.SysconfigService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 群的管理
 */
public class GroupManageActivity extends BratevexActivity {

    /**
     * Clickable rows: initVIew registers this activity as their listener and onClick tells them
     * apart by view id. The picture, label, intro and slogan rows act only for managers; each
     * row's background is reset after a tap.
     */
    private LinearLayout linearLayout_qtx, linearLayout_jj, linearLayout_kh,
            linearLayout_label;
    /**
     * The three tx option cells. Selecting one in onClick puts the check icon on its ImageView and
     * clears the other two with resource 0.
     */
    private FrameLayout frameLayout_btx, frameLayout_tx, frameLayout_pb;
    /**
     * Row that opens the member list. It works for every user, member or not, and passes along the
     * current manager flag.
     */
    private FrameLayout frameLayout_qcy;
    /**
     * Check-mark holders for the three tx cells. showData sets one of them from the stored value,
     * and onClick moves the mark.
     */
    private ImageView imageView_btxtb, imageView_txtb, imageView_pb;
    /**
     * Built anew each time a manager taps the picture row. itemsOnClick dismisses it before acting
     * on the chosen button.
     */
    private SelectPicPopupWindow menuWindow;

    /**
     * Starts as an empty object so that showData can read a state even when the detail reply has
     * no membership record. It is replaced only when the reply carries one.
     */
    private GroupUsre groupUsre = new GroupUsre();
    /**
     * Local store of this user's groups. It holds the per-group tx and yxj values; onClick writes
     * to it directly on the UI thread, and the worker threads add and delete rows.
     */
    private GroupDAO groupDAO;

    /**
     * group_id comes from the launching intent and is sent with every request. isManager holds "0"
     * or "1". msg is the error text that the worker threads write and their finally blocks show
     * when it is non-empty. State and role start empty, so a missing membership record counts as
     * not a member. labels holds the joined label names handed to the label editor.
     */
    private String group_id, isManager, msg, groupUser_state = "",
            groupUser_role = "", labels;
    /**
     * Until showData replaces it with the server's copy, this is an empty Group whose getters may
     * return null.
     */
    private Group group;
    private ImageView groupImg;
    private TextView group_intro, group_slogan;
    /**
     * Label list from the detail reply; it may be null or empty.
     */
    private List<GroupLabelInfo> labelInfos;

    private LoginUserInfo loginUserInfo;
    private ImageLoaderSD imageLoader;

    /**
     * Set true only in showData, when the member state counts as membership, and in joinGroup on
     * success. It gates the tx and yxj cells and decides whether the action button leaves,
     * disbands or joins.
     */
    private boolean isGroupUser;

    /**
     * Shared wait dialog for every worker runnable. It is always shown and closed through mHandler
     * posts.
     */
    private BNWaitDialog wd;
    /**
     * Shared message dialog for errors from jsGroup, getData, joinGroup and exitGroup; updatePhoto
     * uses a Toast instead.
     */
    private BNDialog bnDialog;

    private ImageButton imageButton_back;
    private TextView group_label, textView_title;
    private Button group_btn;
    private FrameLayout yxj_yb, yxj_zgz, yxj_zg;
    private ImageView yxj_ybtb, yxj_zgztb, yxj_zgtb;

    /**
     * Request codes for startActivityForResult. onActivityResult switches on them to run the chain
     * gallery or camera, then crop, then upload.
     */
    private static final int FROM_LOCAL = 0;// 本地图片.  
    private static final int FROM_CAMERA = 1;// 拍照.  
    private static final int FROM_CUT = 2;// 裁剪.     
    /**
     * Created with the activity instance, on the main thread, so runnables that the worker threads
     * post here run on the UI thread where views may be touched.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_manage);
        Intent intent = new Intent();
        // The id must be read before initVIew, because initVIew ends by starting getData, which
        // sends this value.
        group_id = getIntent().getStringExtra("group_id");
        initVIew();
    }

    /**
     * Binds every view and click listener, resets isManager to "0" and isGroupUser to false, and
     * creates the dialogs, image loader, empty group and DAO. Until showData raises the flags,
     * taps made while the data loads behave as for a non-member who is not a manager.
     */
    public void initVIew() {

        linearLayout_qtx = (LinearLayout) findViewById(R.id.groupm_tx);
        linearLayout_qtx.setOnClickListener(this);

        frameLayout_qcy = (FrameLayout) findViewById(R.id.groupm_cy);
        frameLayout_qcy.setOnClickListener(this);

        linearLayout_label = (LinearLayout) findViewById(R.id.groupm_label);
        linearLayout_label.setOnClickListener(this);
        group_label = (TextView) findViewById(R.id.groupm_bq);

        linearLayout_jj = (LinearLayout) findViewById(R.id.groupm_jj);
        linearLayout_jj.setOnClickListener(this);

        linearLayout_kh = (LinearLayout) findViewById(R.id.groupm_kh);
        linearLayout_kh.setOnClickListener(this);

        frameLayout_btx = (FrameLayout) findViewById(R.id.groupm_btx);
        frameLayout_btx.setOnClickListener(this);
        imageView_btxtb = (ImageView) findViewById(R.id.groupm_btxtb);

        frameLayout_tx = (FrameLayout) findViewById(R.id.groupm_jstx);
        frameLayout_tx.setOnClickListener(this);
        imageView_txtb = (ImageView) findViewById(R.id.groupm_txtb);

        frameLayout_pb = (FrameLayout) findViewById(R.id.groupm_pb);
        frameLayout_pb.setOnClickListener(this);
        imageView_pb = (ImageView) findViewById(R.id.groupm_pbtb);
        imageButton_back = (ImageButton) findViewById(R.id.back_groupmanage);

        yxj_zgz = (FrameLayout) findViewById(R.id.groupm_yxj_zgz);
        yxj_zgztb = (ImageView) findViewById(R.id.groupm_yxj_zgztb);
        yxj_zgz.setOnClickListener(this);

        yxj_zg = (FrameLayout) findViewById(R.id.groupm_yxj_zg);
        yxj_zgtb = (ImageView) findViewById(R.id.groupm_yxj_zgtb);
        yxj_zg.setOnClickListener(this);

        yxj_yb = (FrameLayout) findViewById(R.id.groupm_yxj_yb);
        yxj_ybtb = (ImageView) findViewById(R.id.groupm_yxj_ybtb);
        yxj_yb.setOnClickListener(this);

        imageButton_back.setOnClickListener(this);

        textView_title = (TextView) findViewById(R.id.groupm_title);

        groupImg = (ImageView) findViewById(R.id.groupm_img);
        group_intro = (TextView) findViewById(R.id.groupm_intro);
        group_slogan = (TextView) findViewById(R.id.groupm_slogan);

        group_btn = (Button) findViewById(R.id.groupm_tc);
        group_btn.setOnClickListener(this);
        loginUserInfo = LoginUserInfo.getIntance();

        // The defaults that showData may raise. Nothing in this activity lowers isManager again.
        isManager = "0";
        isGroupUser = false;

        wd = new BNWaitDialog();
        bnDialog = new BNDialog(this);
        imageLoader = new ImageLoaderSD(this);
        group = new Group();
        groupDAO = new GroupDAO(this);
        // Started last, after every field that getData and showData use has been created.
        new Thread(new getData()).start();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Back calls finish, but the method keeps going; no later block matches this id, so
        // nothing else runs.
        if (v.getId() == R.id.back_groupmanage) {
            finish();
        }
        if (v.getId() == R.id.groupm_cy) {
            // The member list gets the manager flag, the group id and the name from the loaded
            // group; the name is null if the details have not arrived yet.
            intent.setClass(GroupManageActivity.this, GroupUserActivity.class);
            intent.putExtra("isManager", isManager);
            intent.putExtra("id", group_id);
            intent.putExtra("name", group.getName());

            startActivity(intent);
            frameLayout_qcy.setBackgroundResource(R.drawable.group_list_selector);
        }
        if (v.getId() == R.id.groupm_label) {
            // Manager only: opens the label editor with the current joined label string and the
            // group id, then finishes this screen.
            if ("1".equals(isManager)) {
                intent.setClass(GroupManageActivity.this,
                        GroupLabelActivity.class);
                intent.putExtra("labels", labels);
                intent.putExtra("id", group_id);
                startActivity(intent);
                finish();
            }

            // Reached for managers and non-managers alike, so the row's background is reset either
            // way.
            linearLayout_label.setBackgroundResource(R.drawable.group_list_selector);
        }
        // Action button. A member who created the group, meaning the group's user id equals the
        // logged-in id, confirms and then jsGroup runs. Any other member confirms and then
        // exitGroup runs. A non-member triggers joinGroup at once, with no confirmation.
        if (v.getId() == R.id.groupm_tc) {
            if (isGroupUser) {
                // isGroupUser only becomes true inside showData after group has been replaced, so
                // group here is the server's copy. A null creator id would throw here.
                if (group.getUser_id().equals(loginUserInfo.getUser_id())) {
                    // onClick already runs on the UI thread; posting only defers building the
                    // dialog to the next turn of the message loop.
                    mHandler.post(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    GroupManageActivity.this);
                            // setCancelable(false) stops Back from dismissing the dialog, so the
                            // user must press one of the two buttons.
                            builder.setMessage("这个群是您创建的，确认解散此群？")
                                    .setCancelable(false)
                                    .setPositiveButton("确定",
                                            new DialogInterface.OnClickListener() {
                                                // The request blocks on the network, so it runs on a
                                                // new thread rather than in the dialog callback.
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    // 执行解散群
                                                    new Thread(new jsGroup()).start();
                                                }
                                            })
                                    .setNegativeButton("取消",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            builder.create();
                            builder.show();
                        }
                    });
                } else {

                    mHandler.post(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    GroupManageActivity.this);
                            // Same confirmation pattern as above, but for a member who is not the
                            // creator; confirming starts exitGroup.
                            builder.setMessage("您确认要退出这个群？")
                                    .setCancelable(false)
                                    .setPositiveButton("确定",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    // 执行退群
                                                    new Thread(new exitGroup()).start();
                                                }
                                            })
                                    .setNegativeButton("取消",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            builder.create();
                            builder.show();
                        }
                    });

                }
            } else {
                // Non-member path. joinGroup checks the group count limit before it sends the join
                // request.
                new Thread(new joinGroup()).start();
            }
        }
        if (v.getId() == R.id.groupm_jj) {
            // Manager only: opens GroupUpdateActivity with flag "intro" and the current intro, or
            // an empty string when it is null, then finishes this screen.
            if ("1".equals(isManager)) {
                intent.setClass(GroupManageActivity.this,
                        GroupUpdateActivity.class);
                intent.putExtra("group_id", group_id);
                intent.putExtra("flag", "intro");
                intent.putExtra("intro",
                        group.getIntro() == null ? "" : group.getIntro());
                startActivity(intent);
                finish();
            }
            linearLayout_jj.setBackgroundResource(R.drawable.group_list_selector);
        }
        if (v.getId() == R.id.groupm_kh) {
            // Same as the intro row but with flag "kouhao" and the slogan. This screen is not
            // finished, so it stays in the back stack.
            if ("1".equals(isManager)) {
                intent.setClass(GroupManageActivity.this,
                        GroupUpdateActivity.class);
                intent.putExtra("group_id", group_id);
                intent.putExtra("flag", "kouhao");
                intent.putExtra("kouhao",
                        group.getSlogan() == null ? "" : group.getSlogan());
                startActivity(intent);
            }
            linearLayout_kh.setBackgroundResource(R.drawable.group_list_selector);
        }
        // tx cells: each writes its code, "1" here, "2" for groupm_btx and "3" for groupm_pb, into
        // the fourth argument of groupDAO.upd for this group, then moves the check icon. The
        // database write happens first and the icons are not read back from the store.
        if (v.getId() == R.id.groupm_jstx) {
            if (isGroupUser) {

                // Synchronous DAO call on the UI thread. showData later reads the value back
                // through vo.getTx(); there "1" and any unknown, null or empty value all select
                // this cell.
                groupDAO.upd(group_id, null, null, "1", null, null, null, null);

                mHandler.post(new Runnable() {
                    public void run() {

                        imageView_btxtb.setImageResource(0);
                        imageView_txtb.setImageResource(R.drawable.group_icon7);
                        imageView_pb.setImageResource(0);
                    }
                });
            }
        }
        if (v.getId() == R.id.groupm_btx) {
            if (isGroupUser) {

                // Code "2"; showData maps it back to imageView_btxtb.
                groupDAO.upd(group_id, null, null, "2", null, null, null, null);

                mHandler.post(new Runnable() {
                    public void run() {

                        imageView_btxtb.setImageResource(R.drawable.group_icon7);
                        imageView_txtb.setImageResource(0);
                        imageView_pb.setImageResource(0);
                    }
                });
            }
        }
        if (v.getId() == R.id.groupm_pb) {
            if (isGroupUser) {

                // Code "3"; showData maps it back to imageView_pb.
                groupDAO.upd(group_id, null, null, "3", null, null, null, null);

                mHandler.post(new Runnable() {
                    public void run() {

                        imageView_btxtb.setImageResource(0);
                        imageView_txtb.setImageResource(0);
                        imageView_pb.setImageResource(R.drawable.group_icon7);
                    }
                });
            }
        }
        if (v.getId() == R.id.groupm_tx) {
            // Manager only: shows the picture-source popup anchored to the bottom centre of the
            // root layout. Its buttons are handled by itemsOnClick.
            if ("1".equals(isManager)) {
                menuWindow = new SelectPicPopupWindow(
                        GroupManageActivity.this, itemsOnClick);
                menuWindow.showAtLocation(
                        (View) GroupManageActivity.this.findViewById(R.id.group_manager),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            linearLayout_qtx.setBackgroundResource(R.drawable.group_list_selector);
        }

        // yxj cells: the codes "1", "2" and "3" go into the sixth argument of groupDAO.upd.
        // showData reads them back as vo.getYxj(), and a null, empty or unknown value selects the
        // groupm_yxj_yb cell, the same as "3".
        if (v.getId() == R.id.groupm_yxj_zgz) {
            if (isGroupUser) {

                // Code "1", restored by showData onto yxj_zgztb.
                groupDAO.upd(group_id, null, null, null, null, "1", null, null);// 优

                mHandler.post(new Runnable() {
                    public void run() {

                        yxj_zgztb.setImageResource(R.drawable.group_icon7);
                        yxj_zgtb.setImageResource(0);
                        yxj_ybtb.setImageResource(0);
                    }
                });
            }
        }

        if (v.getId() == R.id.groupm_yxj_zg) {
            if (isGroupUser) {

                // Code "2", restored by showData onto yxj_zgtb.
                groupDAO.upd(group_id, null, null, null, null, "2", null, null);// 优

                mHandler.post(new Runnable() {
                    public void run() {

                        yxj_zgztb.setImageResource(0);
                        yxj_zgtb.setImageResource(R.drawable.group_icon7);
                        yxj_ybtb.setImageResource(0);
                    }
                });
            }
        }

        if (v.getId() == R.id.groupm_yxj_yb) {
            if (isGroupUser) {

                // Code "3", which is also the cell chosen when nothing is stored.
                groupDAO.upd(group_id, null, null, null, null, "3", null, null);// 优

                mHandler.post(new Runnable() {
                    public void run() {

                        yxj_zgztb.setImageResource(0);
                        yxj_zgtb.setImageResource(0);
                        yxj_ybtb.setImageResource(R.drawable.group_icon7);
                    }
                });
            }
        }

    }

    /**
     * 为弹出窗口实现监听类
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        // Dismisses the popup first, then starts either the camera or the gallery picker. Both
        // come back through onActivityResult, with FROM_CAMERA or FROM_LOCAL.
        public void onClick(View v) {
            menuWindow.dismiss();

            if (v.getId() == R.id.btn_take_photo) {
                // 拍照
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes its image to the fixed file from getFile, so onActivityResult
                // reads the photo from that path rather than from the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(getFile()));
                startActivityForResult(intent, FROM_CAMERA);
            }
            if (v.getId() == R.id.btn_pick_photo) {
                // ACTION_PICK on external images of any image type. The chosen item's Uri arrives
                // as data.getData().
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                startActivityForResult(intent, FROM_LOCAL);
            }
        }
    };

    /**
     * Runs on the getData worker thread, so every widget change is posted to mHandler while the
     * local database is read and written directly. It sets group, the member and manager flags and
     * labelInfos, then fills the intro, picture, slogan, title and labels, and restores the stored
     * tx and yxj marks.
     */
    public void showData(GroupDetailResult result) {
        group = result.getGroup();

        // Without a membership record the empty default object is kept, so the state check below
        // sees null.
        if (result.getGroupUsre() != null) {
            groupUsre = result.getGroupUsre();
        }
        // The empty branch leaves state and role at their earlier values, "" on first use, when
        // the record has no state.
        if (groupUsre.getState() == null || "".equals(groupUsre.getState())) {
        } else {
            groupUser_state = groupUsre.getState();
            groupUser_role = groupUsre.getRole();
        }

        // A state of "", "1", "3" or "5" counts as not a member; any other value counts as a
        // member. For example, state "2" sets isGroupUser true, while state "3" takes the else
        // branch.
        if (!"".equals(groupUser_state) && !"1".equals(groupUser_state)
                && !"3".equals(groupUser_state) && !"5".equals(groupUser_state)) {
            isGroupUser = true;
        } else {
            // For a non-member, a local row found by group and user id is deleted (by group and
            // org id), and the button is relabelled to the join text. Members keep the label from
            // the layout.
            GroupDAO groupDao = new GroupDAO(this);

            if (groupDao.find(group_id, loginUserInfo.getUser_id())) {
                groupDao.del(group_id, loginUserInfo.getOrg_id());
            }

            isGroupUser = false;
            mHandler.post(new Runnable() {
                public void run() {
                    group_btn.setText("加入本群");
                }
            });
        }

        // The creator, or a user with role "2" or "3", becomes a manager. This is the only place
        // isManager is raised, and a null creator id would throw here.
        if (group.getUser_id().equals(loginUserInfo.getUser_id())
                || groupUser_role.equals("2") || groupUser_role.equals("3")) {
            isManager = "1";
        }
        labelInfos = result.getList();

        // The literal string "null" is treated like an empty value; in that case the text from the
        // layout is left as it is. The photo and slogan checks below follow the same rule.
        if (group.getIntro() != null && !"".equals(group.getIntro())
                && !"null".equals(group.getIntro())) {
            mHandler.post(new Runnable() {
                public void run() {
                    group_intro.setText(group.getIntro());
                }
            });
        }
        if (group.getPhoto() != null && !"".equals(group.getPhoto())
                && !"null".equals(group.getPhoto())) {

            // Image loading is posted to the UI thread; the two boolean flags are passed unchanged
            // to ImageLoaderSD.
            mHandler.post(new Runnable() {
                public void run() {
                    imageLoader.loadImage(group.getPhoto(), groupImg, false,
                            true);
                }
            });

        }
        if (group.getSlogan() != null && !"".equals(group.getSlogan())
                && !"null".equals(group.getSlogan())) {
            mHandler.post(new Runnable() {
                public void run() {
                    group_slogan.setText(group.getSlogan());
                }
            });
        }
        // The name is checked only for null and empty, not for the literal "null".
        if (group.getName() != null && !"".equals(group.getName())) {
            mHandler.post(new Runnable() {
                public void run() {
                    textView_title.setText(group.getName());
                }
            });
        }
        // Type "1" hides the action button, so join, leave and disband are not offered for such
        // groups.
        if (group.getType() != null && "1".equals(group.getType())) {
            mHandler.post(new Runnable() {
                public void run() {
                    group_btn.setVisibility(View.GONE);
                }
            });

        }

        // Joins the non-empty names with "、" between them. For example, names A, "", B give "A、B",
        // since the empty middle name is skipped and the last name gets no separator.
        if (labelInfos != null && !labelInfos.isEmpty()) {
            // labels is assigned only here; when the list is null or empty it stays null, and that
            // null is what the label editor receives.
            labels = "";
            for (int i = 0; i < labelInfos.size(); i++) {
                if (i == labelInfos.size() - 1) {
                    if (labelInfos.get(i).getWq_label_name() != null
                            && !"".equals(labelInfos.get(i).getWq_label_name())) {
                        labels += labelInfos.get(i).getWq_label_name();
                    }
                } else {
                    if (labelInfos.get(i).getWq_label_name() != null
                            && !"".equals(labelInfos.get(i).getWq_label_name())) {
                        labels += labelInfos.get(i).getWq_label_name() + "、";
                    }
                }
            }
            // The posted runnable reads the field after the loop has finished building the string.
            mHandler.post(new Runnable() {
                public void run() {
                    group_label.setText(labels);
                }
            });

        }

        // The local row for this group. When there is no row, neither the tx mark nor the yxj mark
        // is set.
        Group vo = groupDAO.getGroupById(group_id);
        if (vo != null) {
            // tx "2" marks imageView_btxtb and "3" marks imageView_pb; "1", empty, null or any
            // other value marks imageView_txtb. Only one icon is set here, and the other two are
            // not cleared.
            if (vo.getTx() != null && !"".equals(vo.getTx())) {

                if ("1".equals(vo.getTx())) {

                    mHandler.post(new Runnable() {
                        public void run() {

                            imageView_txtb.setImageResource(R.drawable.group_icon7);
                        }
                    });

                } else if ("2".equals(vo.getTx())) {
                    mHandler.post(new Runnable() {
                        public void run() {

                            imageView_btxtb.setImageResource(R.drawable.group_icon7);
                        }
                    });

                } else if ("3".equals(vo.getTx())) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            imageView_pb.setImageResource(R.drawable.group_icon7);
                        }
                    });

                } else {
                    // 默认设置和接收提醒
                    mHandler.post(new Runnable() {
                        public void run() {
                            imageView_txtb.setImageResource(R.drawable.group_icon7);
                        }
                    });

                }

            } else {
                mHandler.post(new Runnable() {
                    public void run() {

                        imageView_txtb.setImageResource(R.drawable.group_icon7);
                    }
                });

            }

            // Logs the stored yxj value, or a placeholder text when it is null.
            BNLog.e("群优先级属性", vo.getYxj() == null ? "没有" : vo.getYxj());
            // yxj "1" marks yxj_zgztb and "2" marks yxj_zgtb; "3", null, empty or any other value
            // marks yxj_ybtb.
            if (vo.getYxj() != null && !"".equals(vo.getYxj())) {

                if ("1".equals(vo.getYxj())) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            yxj_zgztb.setImageResource(R.drawable.group_icon7);
                        }
                    });

                } else if ("2".equals(vo.getYxj())) {

                    mHandler.post(new Runnable() {
                        public void run() {
                            yxj_zgtb.setImageResource(R.drawable.group_icon7);
                        }
                    });

                } else if ("3".equals(vo.getYxj())) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            yxj_ybtb.setImageResource(R.drawable.group_icon7);
                        }
                    });

                } else {
                    mHandler.post(new Runnable() {
                        public void run() {
                            yxj_ybtb.setImageResource(R.drawable.group_icon7);
                        }
                    });

                }

            } else {
                mHandler.post(new Runnable() {
                    public void run() {

                        yxj_ybtb.setImageResource(R.drawable.group_icon7);
                    }
                });

            }

        }

    }

    /**
     * 解散群
     */
    class jsGroup implements Runnable {

        /**
         * Shows the wait dialog, then posts user_id and group_id as a UTF-8 form to APPUrl.jsGroup
         * and parses the reply with rootParser. On "0000" it deletes the local row and opens
         * GroupActivity. Other codes, other statuses and exceptions set msg to the server message
         * or a fixed fallback.
         */
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    wd.show(GroupManageActivity.this, "正在请求服务器，请稍候",
                            false, false);
                }
            });
            try {
                HttpClient client = HttpClientUtil.getSafeHttpClient(GroupManageActivity.this);
                // The URL is the shared prefix built from the server constants plus the endpoint
                // path; every request in this activity builds it the same way.
                String url = APPConstants.SERVER_PROTOCOL
                        + APPConstants.SERVER_IP + ":"
                        + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
                        + APPUrl.jsGroup;
                HttpPost request = new HttpPost(url);

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();

                nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));// 用户id

                nvps.add(new BasicNameValuePair("group_id", group_id));// 群id

                request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                // The reply is read through UnGzip.getInpustreamAsString, matching this
                // Accept-Encoding header.
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = client.execute(request);
                // Only status 200 is parsed. Any other status gets the fallback text and the body
                // is not read.
                if (response.getStatusLine().getStatusCode() == 200) {// 成功返回
                    String rpstr = UnGzip.getInpustreamAsString(response.getEntity()
                            .getContent());
                    GroupService groupService = new GroupService();
                    WSResult result = groupService.rootParser(rpstr);
                    // "0000" is the success code checked by every request in this activity.
                    if ("0000".equals(result.getCode())) {

                        // The local row is removed before navigating away. Unlike exitGroup and
                        // joinGroup, this path does not restart the message service.
                        groupDAO.del(group_id, loginUserInfo.getOrg_id());
                        Intent intent = new Intent();
                        intent.setClass(GroupManageActivity.this,
                                GroupActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        if (result.getMessage() == null
                                || "".equals(result.getMessage())) {
                            msg = "服务器正忙，请稍后重试";
                        } else {
                            msg = result.getMessage();
                        }
                    }

                } else {// 获取失败
                    msg = "服务器正忙，请稍后重试";
                }
            } catch (SocketException e) {
                // Each failure type maps to its own text. BusinessRuntimeException passes its own
                // message through, and the final Exception catch covers everything else, including
                // errors while parsing.
                msg = "服务器正忙，请稍后重试";
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                msg = "版本检查通信协议错误";
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                msg = "服务器连接超时";
                e.printStackTrace();
            } catch (BusinessRuntimeException e) {
                msg = e.getMessage();
                e.printStackTrace();
            } catch (Exception e) {
                msg = "服务器正忙，请稍后重试";
                e.printStackTrace();
            } finally {
                // The wait dialog is closed whether the request succeeded or failed; the message
                // dialog appears only when msg is non-empty.
                closeWin();
                if (msg != null && !"".equals(msg)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            bnDialog.show(msg, new View.OnClickListener() {
                                public void onClick(View v) {
                                    bnDialog.close();
                                }
                            });
                        }
                    });
                }
            }

        }

    }

    class getData implements Runnable {
        /**
         * Posts user_id and the group id, sent under the key "id", to APPUrl.groupDetail and
         * parses the reply with getGroupDetail. A "0000" result is passed to showData on this same
         * thread. Any other outcome fills msg, and closing the dialog that shows it also finishes
         * the activity.
         */
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    wd.show(GroupManageActivity.this, "正在获取数据", false, false);
                }
            });
            try {
                HttpClient client = HttpClientUtil.getSafeHttpClient(GroupManageActivity.this);
                String url = APPConstants.SERVER_PROTOCOL
                        + APPConstants.SERVER_IP + ":"
                        + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
                        + APPUrl.groupDetail;
                HttpPost request = new HttpPost(url);

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();

                nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));// 用户id

                nvps.add(new BasicNameValuePair("id", group_id));// 群id

                request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = client.execute(request);
                if (response.getStatusLine().getStatusCode() == 200) {// 成功返回
                    String rpstr = UnGzip.getInpustreamAsString(response.getEntity()
                            .getContent());
                    // Logs the raw reply text.
                    BNLog.e("xml_detail", rpstr);
                    GroupService groupService = new GroupService();
                    GroupDetailResult result = groupService.getGroupDetail(rpstr);

                    // showData runs inside this try, so an exception thrown there is reported
                    // through the catches below and closes the screen.
                    if ("0000".equals(result.getCode())) {

                        // 显示数据
                        showData(result);

                    } else {
                        if (result.getMessage() == null
                                || "".equals(result.getMessage())) {
                            msg = "请求超时";
                        } else {
                            msg = result.getMessage();
                        }
                    }

                } else {// 获取失败
                    msg = "服务器繁忙，请稍后重试";

                }

            } catch (SocketException e) {
                msg = "请求超时，请稍后重试";
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                msg = "通信协议错误";
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                msg = "服务器连接超时";
                e.printStackTrace();
            } catch (BusinessRuntimeException e) {
                msg = e.getMessage();
                e.printStackTrace();
            } catch (Exception e) {
                // Logs with msg's value from before this catch, then replaces msg with the
                // fallback text.
                Log.e("取群详情展示出现异常", msg, e);
                msg = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            } finally {
                closeWin();
                if (msg != null && !"".equals(msg)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            bnDialog.show(msg, new View.OnClickListener() {
                                public void onClick(View v) {
                                    bnDialog.close();
                                    // Unlike the other actions, closing this error dialog also
                                    // finishes the activity.
                                    GroupManageActivity.this.finish();
                                }
                            });
                        }
                    });
                }
            }

        }

    }

    class joinGroup implements Runnable {

        /**
         * Makes two requests on one client. The first fetches the system config value for the key
         * below. If that value, parsed as an int, exceeds the user's local group count, the second
         * posts the join to APPUrl.joinGroup. Success adds a local row, restarts the message
         * service and opens GroupActivity.
         */
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    wd.show(GroupManageActivity.this, "正在发送请求，请稍候",
                            false, false);
                }
            });
            try {
                // 查询允许加入的群数量上限
                HttpClient client_sys = HttpClientUtil.getSafeHttpClient(GroupManageActivity.this);
                String url_sys = APPConstants.SERVER_PROTOCOL
                        + APPConstants.SERVER_IP + ":"
                        + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
                        + APPUrl.qrySysConfig;
                HttpPost request_sys = new HttpPost(url_sys);

                List<NameValuePair> nvps_sys = new ArrayList<NameValuePair>();

                // The key is sent unchanged. The returned value must parse as an integer, or the
                // final Exception catch reports the busy text.
                nvps_sys.add(new BasicNameValuePair("key", "yhcjqsl"));// key
                request_sys.setEntity(new UrlEncodedFormEntity(nvps_sys,
                        "UTF-8"));
                HttpResponse response_sys = client_sys.execute(request_sys);
                if (response_sys.getStatusLine().getStatusCode() == 200) {// 成功返回
                    // 将返回报文转为字符串
                    String rpstr_sys = EntityUtils.toString(response_sys.getEntity());
                    SysconfigService sysService = new SysconfigService();
                    SysconfigResult sysResult = new SysconfigResult();

                    sysResult = sysService.getSysconfig(rpstr_sys);
                    // A config reply whose code is not "0000" sets no msg, so the wait dialog
                    // closes and no message is shown.
                    if ("0000".equals(sysResult.getCode())) {
                        // Counts the local groups for this org and user with types "1,2,3,5,6"
                        // through qryListByParms.
                        Map<String, String> parammap = new HashMap<String, String>();
                        parammap.put("org_id", loginUserInfo.getOrg_id());
                        parammap.put("type", "1,2,3,5,6");
                        parammap.put("current_user_id", loginUserInfo.getUser_id());
                        List<Group> list_group = groupDAO.qryListByParms(parammap);
                        // The join goes ahead only while the limit is strictly greater than the
                        // count. For example, a limit of 5 with 4 local groups proceeds, while a
                        // limit of 5 with 5 groups gets the over-limit message.
                        if (Integer.parseInt(sysResult.getValue()) > list_group.size()) {
                            String url = APPConstants.SERVER_PROTOCOL
                                    + APPConstants.SERVER_IP + ":"
                                    + APPConstants.SERVER_PORT
                                    + APPConstants.SERVER_NAME + APPUrl.joinGroup;
                            HttpPost request = new HttpPost(url);

                            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

                            nvps.add(new BasicNameValuePair("user_id",
                                    loginUserInfo.getUser_id()));// 用户id

                            nvps.add(new BasicNameValuePair("group_id",
                                    group_id));// 群id

                            request.setEntity(new UrlEncodedFormEntity(nvps,
                                    "UTF-8"));
                            request.addHeader("Accept-Encoding",
                                    "gzip, deflate");
                            // Reuses the same client that made the config request.
                            HttpResponse response = client_sys.execute(request);
                            if (response.getStatusLine().getStatusCode() == 200) {// 成功返回
                                String rpstr = UnGzip.getInpustreamAsString(response.getEntity()
                                        .getContent());
                                BNLog.e("加入群请求后的返回", rpstr);
                                GroupService groupService = new GroupService();
                                WSResult result = groupService.rootParser(rpstr);
                                // On success a local row is added with the loaded group's name,
                                // photo and type, the org and user ids, and the fixed values "1"
                                // and "3" in the fourth and sixth positions.
                                if ("0000".equals(result.getCode())) {
                                    // 插入数据库
                                    groupDAO.add(group_id, group.getName(),
                                            group.getPhoto(), "1",
                                            loginUserInfo.getOrg_id(), "3",
                                            loginUserInfo.getUser_id(),
                                            group.getType());

                                    // Restarts the message service after the local group list has
                                    // changed.
                                    IMMsgServiceUtil util = new IMMsgServiceUtil(GroupManageActivity.this);
                                    util.reStartService();

                                    // Set just before the activity is finished and GroupActivity
                                    // is opened.
                                    isGroupUser = true;
                                    Intent intent_group = new Intent();
                                    intent_group.setClass(
                                            GroupManageActivity.this,
                                            GroupActivity.class);
                                    startActivity(intent_group);
                                    finish();

                                } else {
                                    if (result.getMessage() == null
                                            || "".equals(result.getMessage())) {
                                        msg = "服务器正忙，请稍后重试";
                                    } else {
                                        msg = result.getMessage();
                                    }
                                }

                            } else {// 获取失败
                                msg = "服务器正忙，请稍后重试";
                            }

                        } else {
                            // Reached when the local count has reached or passed the configured
                            // value.
                            msg = "抱歉，您当前的群数量已经超过最大限制！";
                        }

                    }

                } else {
                    msg = "服务器繁忙，请稍后重试";
                }

            } catch (SocketException e) {
                msg = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                msg = "版本检查通信协议错误";
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                msg = "服务器连接超时";
                e.printStackTrace();
            } catch (BusinessRuntimeException e) {
                msg = e.getMessage();
                e.printStackTrace();
            } catch (Exception e) {
                msg = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            } finally {
                closeWin();
                if (msg != null && !"".equals(msg)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            bnDialog.show(msg, new View.OnClickListener() {
                                public void onClick(View v) {
                                    bnDialog.close();
                                }
                            });
                        }
                    });
                }
            }

        }

    }

    class exitGroup implements Runnable {

        /**
         * Same request shape as jsGroup, but sent to APPUrl.exitGroup. On "0000" it deletes the
         * local row, restarts the message service and opens GroupActivity.
         */
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    wd.show(GroupManageActivity.this, "正在请求服务器，请稍候",
                            false, false);
                }
            });
            try {
                HttpClient client = HttpClientUtil.getSafeHttpClient(GroupManageActivity.this);
                String url = APPConstants.SERVER_PROTOCOL
                        + APPConstants.SERVER_IP + ":"
                        + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
                        + APPUrl.exitGroup;
                HttpPost request = new HttpPost(url);

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();

                nvps.add(new BasicNameValuePair("user_id", loginUserInfo.getUser_id()));// 用户id

                nvps.add(new BasicNameValuePair("group_id", group_id));// 群id

                request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = client.execute(request);
                if (response.getStatusLine().getStatusCode() == 200) {// 成功返回
                    String rpstr = UnGzip.getInpustreamAsString(response.getEntity()
                            .getContent());
                    // Logs the raw reply text before parsing.
                    BNLog.e("解散群的返回报文", rpstr);
                    GroupService groupService = new GroupService();
                    WSResult result = groupService.rootParser(rpstr);
                    if ("0000".equals(result.getCode())) {

                        groupDAO.del(group_id, loginUserInfo.getOrg_id());

                        IMMsgServiceUtil util = new IMMsgServiceUtil(GroupManageActivity.this);
                        util.reStartService();

                        Intent intent = new Intent();
                        intent.setClass(GroupManageActivity.this,
                                GroupActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        if (result.getMessage() == null
                                || "".equals(result.getMessage())) {
                            msg = "服务器正忙，请稍后重试";
                        } else {
                            msg = result.getMessage();
                        }
                    }

                } else {// 获取失败
                    msg = "服务器繁忙，请稍后重试";
                }
            } catch (SocketException e) {
                msg = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                msg = "版本检查通信协议错误";
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                msg = "服务器连接超时";
                e.printStackTrace();
            } catch (BusinessRuntimeException e) {
                msg = e.getMessage();
                e.printStackTrace();
            } catch (Exception e) {
                msg = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            } finally {
                closeWin();
                if (msg != null && !"".equals(msg)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            bnDialog.show(msg, new View.OnClickListener() {
                                public void onClick(View v) {
                                    bnDialog.close();
                                }
                            });
                        }
                    });
                }
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // 如果是直接从相册获取  
        switch (requestCode) {
            case FROM_LOCAL:
                // A null result intent skips cropping.
                if (data != null && !"".equals(data)) {
                    cutImage(data.getData());
                }
                break;
            // 如果是调用相机拍照时  
            case FROM_CAMERA:
                // The camera was told to write to getFile(), so the same path is reopened here.
                File temp = getFile();
                cutImage(Uri.fromFile(temp));
                break;
            // 取得裁剪后的图片  
            case FROM_CUT:
                // 获取裁剪之后的图片
                Bitmap bit = decodeUriAsBitmap(Uri.fromFile(getFile()));
                // decodeUriAsBitmap returns null when the file cannot be opened, which clears the
                // image; the upload is started either way and reports its own failure.
                groupImg.setImageBitmap(bit);
                // 开启线程更新到服务器
                new Thread(new updatePhoto()).start();

                break;
            default:
                break;
        }
    }

    /** 
     * 从uri中解析bitmap数据 
     *  
     * @param uri 
     * @return 
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        // Opens the Uri through the content resolver and decodes it with BitmapFactory; a missing
        // file is logged and gives null.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver()
                    .openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /** 
     * 读写sd卡 
     *  
     * @return 
     */
    private File getFile() {

        // Every call returns the same test.jpg at the root of external storage. Camera output,
        // crop output and upload therefore share one path, and each step overwrites the file from
        // the step before. The directory is created only when it is missing.
        File outDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "");
        if (!outDir.exists()) {
            outDir.mkdir();
        }
        File mFile = new File(outDir, "/test.jpg");
        return mFile;
    }

    /** 
     * 图片剪裁 
     *  
     * @param uri 
     */
    private void cutImage(Uri uri) {
        // 直接调用系统提供的剪裁程序  
        Intent intent = new Intent("com.android.camera.action.CROP");
        // 设置需要裁剪的图片路径  
        intent.setDataAndType(uri, "image/*");
        // 设置输出文件的路径  
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getFile()));
        //设置裁剪模式  
        intent.putExtra("crop", "true");
        // 返回图片数据  
        intent.putExtra("return-data", true);
        //设置缩放模式  
        intent.putExtra("aspectX", 1);
        // An aspect ratio of 1 to 1 keeps the crop selection square.
        intent.putExtra("aspectY", 1);
        // 设置图片的宽和高  
        intent.putExtra("outputX", 180);
        // The crop is scaled to 180 by 180 pixels and written to getFile() through EXTRA_OUTPUT;
        // onActivityResult then reads it from that file.
        intent.putExtra("outputY", 180);
        // 设置图片输出的部分为图片的最大部分  
        intent.putExtra("return-data", true);
        // 开启Activity  
        startActivityForResult(intent, FROM_CUT);
    }

    //************************************************************功能方法***************************************************************** 

    /**
     * 更新头像
     */
    class updatePhoto implements Runnable {

        /**
         * Uploads getFile() as a hand-built multipart/form-data POST over HttpURLConnection, with
         * user_id and group_id in the query string. On "0000" it stores the returned photo value
         * through the third argument of groupDAO.upd. Failures are shown as a Toast instead of a
         * dialog.
         */
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    wd.show(GroupManageActivity.this, "正在提交数据", false, false);
                }
            });

            try {
                // Cleared first, so that only this upload's outcome decides whether a Toast
                // appears.
                msg = null;
                String end = "\r\n";
                String twoHyphens = "--";
                // Must match the boundary in the Content-Type header. Each part opens with "--"
                // plus the boundary, and the body ends with "--", the boundary and "--".
                String boundary = "*****";
                String urlString = APPConstants.SERVER_PROTOCOL
                        + APPConstants.SERVER_IP + ":"
                        + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
                        + APPUrl.uploadGroupTx + "?user_id="
                        + loginUserInfo.getUser_id() + "&group_id="
                        + group_id;
                URL url = new URL(urlString);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setRequestMethod("POST");
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Charset", "UTF-8");
                con.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + boundary);

                DataOutputStream ds = new DataOutputStream(con.getOutputStream());

                // The part header names the form field file1 and gives the file's own name as
                // filename.
                ds.writeBytes(twoHyphens + boundary + end);
                ds.writeBytes("Content-Disposition: form-data; name=\"file1\";filename=\""
                        + getFile().getName() + "\"" + end);
                // The blank line separates the part headers from the raw file bytes.
                ds.writeBytes(end);

                FileInputStream fStream = new FileInputStream(getFile());
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int length = -1;
                // Copies the file in 1024-byte chunks; read returns -1 at end of file, which ends
                // the loop.
                while ((length = fStream.read(buffer)) != -1) {
                    ds.write(buffer, 0, length);
                }
                ds.writeBytes(end);
                // The closing boundary must follow the file bytes and their trailing line break.
                ds.writeBytes(twoHyphens + boundary + twoHyphens + end);

                fStream.close();
                // Getting the input stream finishes sending the request and waits for the reply.
                // Its lines are joined without line breaks before parsing.
                InputStream is = con.getInputStream();// 返回流
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuffer b = new StringBuffer();
                String line = br.readLine();
                while (line != null) {
                    b.append(line);
                    line = br.readLine();
                }
                GroupService groupService = new GroupService();
                GroupUpdateResult result = groupService.updateResult(b.toString());
                // Only a "0000" code updates the local row; any other code fills msg from the
                // server message or the fallback.
                if ("0000".equals(result.getCode())) {
                    // 更新到数据库
                    groupDAO.upd(group_id, null, result.getPhoto(), null, null,
                            null, null, null);

                } else {
                    if (result.getMessage() == null
                            || "".equals(result.getMessage())) {
                        msg = "服务器正忙，请稍后重试";
                    } else {
                        msg = result.getMessage();
                    }
                }

                ds.close();
            } catch (SocketException e) {
                msg = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                msg = "版本检查通信协议错误";
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                msg = "服务器连接超时";
                e.printStackTrace();
            } catch (Exception e) {
                msg = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            } finally {
                closeWin();
                if (msg != null && !"".equals(msg)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Posted to mHandler because this finally block runs on the worker
                            // thread.
                            Toast.makeText(GroupManageActivity.this, msg,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

        }

    }

    /**
     * Called from every worker's finally block. It posts the close so the dialog is touched only
     * on the UI thread.
     */
    private void closeWin() {
        mHandler.post(new Runnable() {
            public void run() {
                wd.closeDialog();
            }
        });
    }
}
