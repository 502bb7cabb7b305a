/*
 * Shows one-button info dialogs built from the dia layout. show sets the text and the button's
 * listener, and close and isShow act only on the dialog made by the latest show call.
 */
package com.bratevex.xmds.android.command;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bratevex.xmds.android.R;

public class BNDialog {

    private Context cxt;
    private Dialog dia;

    public BNDialog(Context cxt) {
        this.cxt = cxt;
    }

    /**
     * 创建
     */
    public void show(String info, View.OnClickListener onClickListener) {
        // Inflated with no parent; the view becomes the window content below.
        View view = LayoutInflater.from(cxt).inflate(R.layout.dia, null);
        TextView text = (TextView) view.findViewById(R.id.dia_show_info);
        text.setText(info);
        Button btn = (Button) view.findViewById(R.id.dia_sure_btn);
        btn.setOnClickListener(onClickListener);
        dia = new Dialog(cxt);
        // The window content and the transparent background are set after show, replacing the
        // default dialog frame.
        dia.show();
        Window win = dia.getWindow();
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        win.setContentView(view);
    }

    /**
     * 关闭
     */
    public void close() {
        if (dia != null) {
            dia.dismiss();
        }
    }

    /**
     * 判断是否是显示状态 true:正在显示 false:已关闭
     */
    public boolean isShow() {
        return dia != null ? dia.isShowing() : false;
    }

}
