/*
 * Screen for switching fingerprint verification on. The toolbar is coloured from EsscSDK settings,
 * and an agreement line is built from a grey prefix plus a tappable span. The submit button calls
 * ZjEsscSDK.openfingerprintVerification. Submit clicks are throttled through isClickBlocked, which
 * a Handler resets three seconds after each accepted click. The nested Clickable span forwards
 * taps to a View.OnClickListener and is drawn without an underline.
 */
package cn.com.norronix.zjessc.ui.fragment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import cn.com.norronix.zjessc.R;
import cn.com.norronix.zjessc.ZjEsscSDK;
import cn.com.norronix.zjessc.ui.base.BaseFragment;

import hc.mhis.paic.com.essclibrary.EsscSDK;

public class PrintFingerprintsFragment extends BaseFragment implements View.OnClickListener {

    public TextView titleTv;
    public Button submitBtn;
    public TextView btnAgreement;
    /**
     * True during the 3000 ms cool-down after an accepted submit; clicks in that window are
     * ignored.
     */
    public boolean isClickBlocked = false;
    /**
     * The no-argument constructor binds the Handler to the looper of the thread that creates the
     * fragment, so the reset runnable runs on that thread.
     */
    public Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zj_essc_fragment_print_fingerprints, null);

        RelativeLayout toolbarLayout = view.findViewById(R.id.toolbarRl);
        ImageView backIcon = view.findViewById(R.id.backIv);
        titleTv = view.findViewById(R.id.titleTv);
        btnAgreement = view.findViewById(R.id.btn_agreement);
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
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        SpannableStringBuilder foreBuilder = new SpannableStringBuilder("阅读");
        // The span covers indexes 0 to 2, exactly the two characters of the prefix, and paints
        // them dark grey.
        foreBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")),
                0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(foreBuilder);
        final String text = getResources().getString(R.string.zj_essc_te3);
        SpannableStringBuilder clickBuilder = new SpannableStringBuilder(text);
        // Tapping the agreement name only shows that same name in a short toast.
        clickBuilder.setSpan(new Clickable(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        }), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(clickBuilder);
        btnAgreement.setText(spannableStringBuilder);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
        btnAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the selection colour that a tapped span would otherwise
        // flash.
        btnAgreement.setHighlightColor(ContextCompat.getColor(getActivity(), R.color.transparent));

        submitBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.submitBtn) {
            if (!isClickBlocked) {
                isClickBlocked = true;
                ZjEsscSDK.openfingerprintVerification();
                // The unblock is timed and does not depend on the SDK call's outcome, e.g. a click
                // at 0 ms blocks further clicks until the runnable runs at about 3000 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isClickBlocked = false;
                    }
                }, 3000);
            }
        }
    }

    /**
     * Inner non-static class that also implements View.OnClickListener;
     * ClickableSpan.onClick(View) has the same signature, so one override serves both.
     */
    public class Clickable extends ClickableSpan implements View.OnClickListener {
        public final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so the default link colour and underline are both skipped and
            // the span keeps the surrounding text's paint.
            ds.setUnderlineText(false);    //去掉下划线
        }
    }
}
