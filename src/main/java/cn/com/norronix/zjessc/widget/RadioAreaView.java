/*
 * Shows one area row. A layout merged into this RelativeLayout displays an Area's issuing place
 * and card status beside a selection marker. Tapping the row updates the marker and passes the row
 * to itemClickListener, so a list owner can clear other rows with unSelected. The row for the
 * current area hides the marker and ignores taps.
 */
package cn.com.norronix.zjessc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norronix.zjessc.R;
import cn.com.norronix.zjessc.callback.Consumer;
import cn.com.norronix.zjessc.model.Area;

public class RadioAreaView extends RelativeLayout {
    public View areaIv;
    public TextView areaTv;
    public TextView statusTv;
    public View divideView;
    public Area area;
    public Consumer<RadioAreaView> itemClickListener;

    public RadioAreaView(Context context) {
        this(context, null);
    }

    public RadioAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int x20 = getResources().getDimensionPixelOffset(R.dimen.x20);
        setPadding(x20, x20, 0, 0);
        // Passing this as root attaches the inflated children directly to the row, so view and
        // this are the same container.
        View view = LayoutInflater.from(context).inflate(R.layout.zj_essc_merge_radio_area, this);
        areaIv = view.findViewById(R.id.areaIv);
        areaTv = view.findViewById(R.id.areaTv);
        statusTv = view.findViewById(R.id.statusTv);
        divideView = view.findViewById(R.id.divideView);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A hidden marker means setValue got the current area, so the tap does nothing and
                // no listener is called.
                if (areaIv.getVisibility()==View.VISIBLE){
                    areaIv.setSelected(!v.isSelected());
                    if (itemClickListener!=null)itemClickListener.accept(RadioAreaView.this);
                }
            }
        });
    }

    public void setItemClickListener(Consumer<RadioAreaView> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void unSelected() {
        areaIv.setSelected(false);
    }

    public void setValue(Area area) {
        this.area = area;
        areaTv.setText("发卡地：" + area.aab302);
        statusTv.setText(area.getCardStatus());
        // A code of "-1" marks the current area. INVISIBLE keeps the marker's space, so the text
        // stays aligned with other rows.
        boolean isCurrent ="-1".equals(area.code);
        areaIv.setVisibility(isCurrent ? INVISIBLE : VISIBLE);
    }

    public void showDivide(boolean isShow){
        divideView.setVisibility(isShow?VISIBLE:INVISIBLE);
    }
}
