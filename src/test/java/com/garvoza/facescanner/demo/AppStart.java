package com.garvoza.facescanner.demo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric (README: tools/start.sh): the launcher activity from the
 * manifest, camera permission granted as a user would, the face-auth stand-in on loopback, a camera
 * that sees a face; then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        CameraActivityTest run = new CameraActivityTest();
        run.setUp();
        try {
            run.launch();
            print("launched", run);
            run.feed(CameraActivityTest.face(true));
            print("a face in front of the camera", run);
        } finally {
            run.tearDown();
        }
    }

    static void print(String moment, CameraActivityTest run) {
        System.out.println("== " + run.activity.getClass().getName() + ", " + moment);
        print(run.activity.getWindow().getDecorView(), "");
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
