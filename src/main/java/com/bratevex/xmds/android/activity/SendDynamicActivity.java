/*
 * Composes a text post with at most one picture and publishes it to the server. The activity is
 * the click listener for its controls: the picture button opens a chooser window with a fresh
 * camera file path, onActivityResult compresses the chosen or captured image, previews it and
 * records its path, and the send button checks the text before starting SendDynamicAction on a new
 * thread. That thread uploads the picture first, then POSTs the form; the reply is split on commas
 * into a code and a value. On "0000" it returns result code 2 with the post's details and
 * finishes; otherwise the error text is shown in a dialog posted through mHandler.
 */
package com.bratevex.xmds.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.command.DynamicPhizView;
import com.bratevex.xmds.android.command.PicUploadCheckView;
import com.bratevex.xmds.android.command.UpLoadPicUtil;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.FileManager;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.ImageCompUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class SendDynamicActivity extends BratevexActivity {
  private EditText contentAccount;

  private Button returnBtn;
  private Button sendBtn;
  private BNWaitDialog wd;
  private ImageView imgBtn;// 发图片
  private ImageView deletePic;// 删除图片

  private DynamicPhizView bqView;
  private ImageView faceBtn;
  private LinearLayout rootView;

  private PicUploadCheckView pucv;

  /**
   * Holds at most one path. It is cleared by the delete button and when a picture result comes
   * back, and only the first entry is uploaded.
   */
  private LinkedList<String> picPaths;
  private Handler mHandler = new Handler();
  /**
   * File name of the last picture added; passed to the upload together with its path.
   */
  private String uploadfilename;

  /**
   * Reset at the start of each send and set to the uploaded picture's URL when there is one.
   */
  private String pic_url = "";
  /**
   * Empty means no error; any non-empty value is shown in a dialog once the send ends.
   */
  private String errorMsg = "";
  /**
   * Recomputed on each picture-button click and read back when the camera result arrives.
   */
  private String PHOTO_PATH = "";

  private BNDialog dia;
  private LoginUserInfo loginUser;
  private TextView titleView;

  private String msg;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.send_dynamic);
    wd = new BNWaitDialog();
    dia = new BNDialog(SendDynamicActivity.this);
    loginUser = LoginUserInfo.getIntance();
    pucv = new PicUploadCheckView(this);
    picPaths = new LinkedList<String>();
    initView();
  }

  /**
   * The five clickable views all route to onClick; the emoticon view is tied to the root layout
   * and the text field it inserts into.
   */
  public void initView() {
    returnBtn = (Button) findViewById(R.id.send_dynamic_return_btn);
    returnBtn.setOnClickListener(this);
    sendBtn = (Button) findViewById(R.id.send_dynamic_send_btn);
    sendBtn.setOnClickListener(this);
    contentAccount = (EditText) findViewById(R.id.send_content);
    faceBtn = (ImageView) findViewById(R.id.face_btn);
    faceBtn.setOnClickListener(this);
    rootView = (LinearLayout) findViewById(R.id.send_dynamic_root);
    bqView = new DynamicPhizView(this, rootView, contentAccount);
    titleView = (TextView) findViewById(R.id.send_dynamic_name);
    titleView.setText(loginUser.getRealname());
    imgBtn = (ImageView) findViewById(R.id.img_btn);
    imgBtn.setOnClickListener(this);
    deletePic = (ImageView) findViewById(R.id.send_dynamic_delete_pic);
    deletePic.setOnClickListener(this);

  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.send_dynamic_return_btn) {
      this.finish();
    } else if (v.getId() == R.id.send_dynamic_send_btn) {
      // Each valid click starts a new sending thread.
      if (checkDate()) {
        new Thread(new SendDynamicAction(SendDynamicActivity.this)).start();
      }
    } else if (v.getId() == R.id.face_btn) {
      bqView.show();
    } else if (v.getId() == R.id.img_btn) {
      // 显示上传图片选择控制窗口
      PHOTO_PATH = FileManager.getSaveFilePath() + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
          + ".jpg";
      pucv.showWindow(rootView, PHOTO_PATH);
    } else if (v.getId() == R.id.send_dynamic_delete_pic) {
      // Clearing the list means the next send uploads no picture; the preview returns to the add
      // icon.
      picPaths.clear();
      imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.add_pic));
      deletePic.setVisibility(View.GONE);
    }
  }

  /**
   * Only empty text is rejected, so whitespace-only text passes; on rejection a dialog explains
   * why and false stops the send.
   */
  public boolean checkDate() {
    if (contentAccount.getText().toString() == null || "".equals(contentAccount.getText().toString())) {
      dia.show("请填写您的新鲜事", new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dia.close();
        }
      });
      return false;
    } else {
      return true;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    BNLog.e("选取照片返回", requestCode + "============" + resultCode);
    Uri uri = null;
    // Only a returned picture empties the selection, right before it is rebuilt.
    // 20145 returns a content Uri, which is resolved to a file path and turned into a smaller
    // upload copy before preview.
    if (requestCode == 20145 && resultCode == RESULT_OK && data != null) {
      picPaths.clear();
      uri = data.getData();
      UpLoadPicUtil uppic = new UpLoadPicUtil(this);
      // Resolves the content Uri to a file path, which the compression step needs.
      String updatePath = uppic.getAbsoluteImagePath(uri);
      try {
        // 压缩图片
        ImageCompUtil icu = new ImageCompUtil();
        // The gallery branch passes 480 here, the camera branch 640.
        String path = icu.getThumbUploadPath(updatePath, 480);
        picPaths.add(path);
        File f = new File(path); // 指定本地路径
        // If the compressed file is missing, its path is still in picPaths, the previous file name
        // is kept, and opening the stream fails into the catch with the preview unchanged.
        if (f.exists()) {
          uploadfilename = f.getName();
        }
        Bitmap now = BitmapFactory.decodeStream(new FileInputStream(f));
        imgBtn.setImageBitmap(now);
        deletePic.setVisibility(View.VISIBLE);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (requestCode == 20146 && resultCode == RESULT_OK) {
      // The camera writes the shot to PHOTO_PATH (EXTRA_OUTPUT) and returns no data. Without
      // mounted external storage the previous selection is kept.
      if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) { // 存储卡不可用
        return;
      }
      picPaths.clear();
      String filePath = PHOTO_PATH;
      try {
        // 压缩图片
        filePath = new ImageCompUtil().getThumbUploadPath(filePath, 640);
      } catch (Exception e) {
        e.printStackTrace();
      }
      uploadfilename = new File(filePath).getName();
      picPaths.add(filePath);
      InputStream fis = null;
      try {

        fis = new FileInputStream(new File(filePath));
        Bitmap bmap = BitmapFactory.decodeStream(fis);
        imgBtn.setImageBitmap(bmap);
        deletePic.setVisibility(View.VISIBLE);
      } catch (java.io.FileNotFoundException e1) {
        e1.printStackTrace();
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    // Every result, handled here or not, is passed to the superclass.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * 发布动态
   * 
   */
  class SendDynamicAction implements Runnable {

    private Context cxt;

    public SendDynamicAction(Context cxt) {
      this.cxt = cxt;
    }

    @Override
    public void run() {
      // The wait dialog is opened on the UI thread, since run executes on a background thread.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          wd.show(SendDynamicActivity.this, true, false);
        }
      });
      String rpStr;
      // Cleared so a message or URL from an earlier send is not reused.
      errorMsg = "";
      pic_url = "";
      try {
        // Only the first path is uploaded; a null URL ends the send without a message of its own,
        // though the return still runs the finally block, which posts a second close and, with
        // errorMsg still empty, no dialog.
        if (picPaths != null && picPaths.size() > 0) {
          UpLoadPicUtil uploadPiC = new UpLoadPicUtil(SendDynamicActivity.this);
          pic_url = uploadPiC.upload(picPaths.get(0), uploadfilename, mHandler);
          if (pic_url == null) {
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                wd.closeDialog();
              }
            });
            return;
          }
        }
        String content = contentAccount.getText().toString();
        HttpClient httpClient = HttpClientUtil.getSafeHttpClient(SendDynamicActivity.this);
        String requestUrl = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
            + APPConstants.SERVER_NAME + APPUrl.sendDynamicUrl;
        HttpPost httpPost = new HttpPost(requestUrl);
        List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        // The org id fills both org_id and receiver_id.
        formparams.add(new BasicNameValuePair("org_id", loginUser.getOrg_id()));
        formparams.add(new BasicNameValuePair("user_id", loginUser.getUser_id()));
        // Without a picture this stays "", as reset at the start of each send.
        formparams.add(new BasicNameValuePair("pic_url", pic_url));
        
        BNLog.e("动态的内容",content + "");
        formparams.add(new BasicNameValuePair("content", content));
        formparams.add(new BasicNameValuePair("receiver_id", loginUser.getOrg_id()));
        // Form fields are URL-encoded as UTF-8 so non-ASCII text survives.
        UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(formparams, "UTF-8");
        httpPost.setEntity(uefEntity);
        httpPost.addHeader("Accept-Encoding", "gzip, deflate");// 设置接收GZIP流
        HttpResponse response = httpClient.execute(httpPost);
        int resultCode = response.getStatusLine().getStatusCode();
        if (resultCode == HttpStatus.SC_OK) {
          rpStr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
          if (rpStr == null || "".equals(rpStr)) {
            errorMsg = "服务器繁忙，请稍后重试";
          } else {
            // The reply is "code,value": for "0000,123" the post succeeds with ID "123"; for any
            // other code the value is the error text, e.g. "9999,a,b" shows only "a". A reply with
            // no comma throws on res[1], and the generic Exception catch turns that into the busy
            // text.
            String[] res = rpStr.split(",");
            String code = res[0];
            if (code != null && "0000".equals(code)) {
              Intent intent = new Intent();
              intent.putExtra("CONTENT", content);
              intent.putExtra("PIC_URL", pic_url);
              intent.putExtra("REAL_NAME", loginUser.getRealname());
              intent.putExtra("PHOTO", loginUser.getPhoto());
              // The time is taken on the device when the reply arrives, not from the server.
              SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              String addTime = sDateFormat.format(new Date());
              intent.putExtra("ADD_TIME", addTime);
              intent.putExtra("ID", res[1]);
              // Hands the caller result code 2 with these extras, then closes this screen.
              setResult(2, intent);
              finish();
            } else {
              if (res[1] != null && !"".equals(res[1])) {
                errorMsg = res[1];
              } else {
                errorMsg = "服务器繁忙，请稍后重试";
              }
            }
          }
        } else {
          errorMsg = "服务器繁忙，请稍后重试";
        }
      } catch (SocketException e) {
        errorMsg = "服务器繁忙，请稍后重试";
        e.printStackTrace();
      } catch (ClientProtocolException e) {
        errorMsg = "版本检查通信协议错误";
        e.printStackTrace();
      } catch (SocketTimeoutException e) {
        errorMsg = "服务器连接超时";
        e.printStackTrace();
      } catch (BusinessRuntimeException e) {
        errorMsg = e.getMessage();
        e.printStackTrace();
      } catch (Exception e) {
        errorMsg = "服务器繁忙，请稍后重试";
        e.printStackTrace();
      } finally {
        // The wait dialog is always closed, on success too; the error dialog is posted only when
        // errorMsg is non-empty.
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            wd.closeDialog();
          }
        });
        if (errorMsg != null && !"".equals(errorMsg)) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              dia.show(errorMsg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  dia.close();
                }
              });
            }
          });
        }
      }
    }
  }
}
