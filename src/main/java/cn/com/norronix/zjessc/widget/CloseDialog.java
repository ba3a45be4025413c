/*
 * Shows a confirm-or-cancel dialog. Its view is built from a layout in onCreate, and taps on its
 * two text buttons are passed to the MonClickListener given at construction. The view fields stay
 * null until the dialog is first created, normally by show().
 */
package cn.com.norronix.zjessc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.norronix.zjessc.R;

public class CloseDialog extends AlertDialog implements View.OnClickListener {
    public Context context;
    public TextView btnSure;
    public TextView btnCancle;
    public ImageView backIv;
    public MonClickListener monClickListener;

    public CloseDialog(Context context, MonClickListener monClickListener) {
        super(context, R.style.ZjEsscActionSheetDialogStyle);
        this.context = context;
        this.monClickListener = monClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private CloseDialog initView() {
        View customView = LayoutInflater.from(context).inflate(R.layout.zj_essc_close_dialog, null);
        this.setContentView(customView);
        // Only outside touches are blocked; the back key can still cancel, since setCancelable is
        // left unchanged.
        this.setCanceledOnTouchOutside(false);
        // A transparent window background lets the inflated layout draw its own shape instead of
        // the window's default background.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full screen width, with the height wrapped to the content.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnSure = customView.findViewById(R.id.btnSure);
        btnCancle = customView.findViewById(R.id.btnCancle);
        backIv = customView.findViewById(R.id.backIv);
        btnSure.setOnClickListener(this);
        btnCancle.setOnClickListener(this);
        return this;
    }

    @Override
    public void onClick(View v) {
        // Neither branch dismisses the dialog, so the listener must do that; it is called without
        // a null check.
        if (v.getId() == R.id.btnSure) {
            monClickListener.sure();
        } else if (v.getId() == R.id.btnCancle) {
            monClickListener.cancle();
        }
    }

    public interface MonClickListener {
        void sure();

        void cancle();
    }
}
