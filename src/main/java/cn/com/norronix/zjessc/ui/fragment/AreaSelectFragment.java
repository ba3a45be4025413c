/*
 * Shows the areas passed in the "data" argument as single-choice rows and reports the one the user
 * picks. onCreateView colours the toolbar from EsscSDK settings, then adds one RadioAreaView per
 * Area. Each row's click callback stores that row in selectView and clears the row stored before
 * it. Submit posts the chosen area's signInfo as a "getArea" event. Both submit and back then post
 * "close" before the host activity is finished.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import cn.com.norronix.zjessc.R;
import cn.com.norronix.zjessc.callback.Consumer;
import cn.com.norronix.zjessc.eventbus.WjEventBus;
import cn.com.norronix.zjessc.model.Area;
import cn.com.norronix.zjessc.tools.SDKTools;
import cn.com.norronix.zjessc.ui.base.BaseFragment;
import cn.com.norronix.zjessc.widget.RadioAreaView;

import hc.mhis.paic.com.essclibrary.EsscSDK;

import java.util.ArrayList;

public class AreaSelectFragment extends BaseFragment implements View.OnClickListener {

    public TextView titleTv;
    public Button submitBtn;
    public TextView promptTv;
    public RadioAreaView selectView;
    public LinearLayout areaLl;
    public ArrayList<Area> areas;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zj_essc_frag_area_select, container, false);
        // Requires arguments holding a parcelable list under "data"; a missing Bundle or list
        // throws here or at areas.size() below.
        areas = getArguments().getParcelableArrayList("data");
        RelativeLayout toolbarLayout = view.findViewById(R.id.toolbarRl);
        ImageView backIcon = view.findViewById(R.id.backIv);
        titleTv = view.findViewById(R.id.titleTv);
        submitBtn = view.findViewById(R.id.submitBtn);
        promptTv = view.findViewById(R.id.promptTv);
        submitBtn.setOnClickListener(this);
        areaLl = view.findViewById(R.id.areaLl);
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
        // The count fills the %s slot, and the + "" turns it into a string, e.g. 3 areas puts "3"
        // into the prompt.
        promptTv.setText(String.format("您有%s社保卡，请选择1张", areas.size() + ""));

        for (Area area : areas) {
            RadioAreaView areaView = new RadioAreaView(getActivity());
            areaView.setValue(area);
            areaView.setItemClickListener(new Consumer<RadioAreaView>() {
                @Override
                public void accept(RadioAreaView select) {
                    // Keeps a single selection: the earlier row is cleared unless the same row was
                    // clicked again.
                    if (selectView != null && select != selectView) {
                        selectView.unSelected();
                    }
                    selectView = select;
                }
            });
            // A divider goes under every row except the last, e.g. with 3 areas only indexes 0 and
            // 1 get one.
            areaView.showDivide(areas.indexOf(area) < areas.size() - 1);
            areaLl.addView(areaView);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.submitBtn) {
            // Nothing is posted and the screen stays open until a row has been chosen.
            if (selectView == null) {
                SDKTools.alert(getActivity(), "请选择社保卡发卡地");
            } else {
                // Listeners registered for "getArea" receive the selected area's signInfo;
                // onBackPressed then also posts "close".
                WjEventBus.getInit().post("getArea", selectView.area.signInfo);
                onBackPressed();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Posts "close" before the base class finishes the activity, so back and submit both
        // notify listeners.
        WjEventBus.getInit().post("close", "");
        return super.onBackPressed();
    }
}
