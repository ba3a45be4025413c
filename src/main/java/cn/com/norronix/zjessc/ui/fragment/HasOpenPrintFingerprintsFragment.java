/*
 * Offers a button that switches fingerprint verification off after a confirmation dialog.
 * onCreateView colours the toolbar from EsscSDK settings and wires the back icon to onBackPressed.
 * The submit button shows a CloseDialog. Confirming dismisses the dialog and calls
 * ZjEsscSDK.closefingerprint, while cancelling only dismisses it.
 */
package cn.com.norronix.zjessc.ui.fragment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import cn.com.norronix.zjessc.R;
import cn.com.norronix.zjessc.ZjEsscSDK;
import cn.com.norronix.zjessc.ui.base.BaseFragment;
import cn.com.norronix.zjessc.widget.CloseDialog;

import hc.mhis.paic.com.essclibrary.EsscSDK;

/**
 * 已开通指纹验证页
 */
public class HasOpenPrintFingerprintsFragment extends BaseFragment implements View.OnClickListener {
    public TextView titleTv;
    public Button submitBtn;

    /**
     * Created on the first submit click and reused afterwards, so repeated clicks show the same
     * dialog instance.
     */
    public CloseDialog closeDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout_ attributes have no parent to apply to
        // and are dropped.
        View view = inflater.inflate(R.layout.zj_essc_has_open_print_fingerprints_fragment, null);

        RelativeLayout toolbarLayout = view.findViewById(R.id.toolbarRl);
        ImageView backIcon = view.findViewById(R.id.backIv);
        titleTv = view.findViewById(R.id.titleTv);
        submitBtn = view.findViewById(R.id.submitBtn);
        toolbarLayout.setBackgroundColor(Color.parseColor(EsscSDK.getInstance().getTitleColor()));
        titleTv.setTextColor(Color.parseColor(EsscSDK.getInstance().getTextColor()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(EsscSDK.getInstance().getBackIconColor())) {
            DrawableCompat.setTintList(backIcon.getDrawable(), ColorStateList.valueOf(Color.parseColor(EsscSDK.getInstance().getBackIconColor())));
        }
        view.findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        submitBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.submitBtn) {
            // The listener refers to closeDialog itself; this works because the field is assigned
            // before either dialog button can be pressed.
            if (closeDialog == null) {
                closeDialog = new CloseDialog(getActivity(), new CloseDialog.MonClickListener() {
                    @Override
                    public void sure() {
                        closeDialog.dismiss();
                        // The dialog is dismissed first, then the SDK is asked to switch
                        // fingerprint verification off; this fragment does not close itself
                        // afterwards.
                        ZjEsscSDK.closefingerprint();
                    }

                    @Override
                    public void cancle() {
                        closeDialog.dismiss();
                    }
                });
            }
            closeDialog.show();
        }
    }
}
