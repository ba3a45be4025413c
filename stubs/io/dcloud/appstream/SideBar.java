package io.dcloud.appstream;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;

/**
 * Stand-in for the stream-app runtime's SideBar (the runtime is a whole engine and is not rebuilt):
 * the side button of a stream app, a plain solid square at the screen's edge that the runtime's menu
 * calls open and close (grey closed, blue open); its menu is not drawn.
 */
public class SideBar {
    private static final int COLOR_CLOSED = 0xFF607D8B;
    private static final int COLOR_OPEN = 0xFF1E88E5;

    private final Activity mActivity;
    private IApp mApp;
    public View mView;
    private boolean mOpen = false;

    public SideBar(Activity activity) {
        mActivity = activity;
    }

    public void setApp(IApp app) {
        mApp = app;
    }

    /** puts the button on the parent, or on the activity's content when the parent is null */
    public void attach(FrameLayout parent) {
        if (parent == null) {
            parent = (FrameLayout) mActivity.findViewById(android.R.id.content);
        }
        int size = (int) (48 * mActivity.getResources().getDisplayMetrics().density);
        mView = new View(mActivity);
        setOpen(false);
        parent.addView(mView, new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    private void setOpen(boolean open) {
        mOpen = open;
        if (mView != null) {
            mView.setBackgroundColor(open ? COLOR_OPEN : COLOR_CLOSED);
        }
    }

    public void setVisibility(int visibility) {
        if (mView != null) {
            mView.setVisibility(visibility);
        }
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void close() {
        setOpen(false);
    }

    public void showMenu(String position, String bgImgUrl, IWebview webview, String viewUUID) {
        setOpen(true);
    }

    public void hideMenu() {
        setOpen(false);
    }

    public void onBackPressed() {
        close();
    }

    /** the button is not dragged in this stand-in */
    public void handleTouchEvent(MotionEvent event) {
    }

    public void onDestroy() {
        if (mView != null && mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        mView = null;
    }
}
