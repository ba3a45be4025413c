package io.dcloud.appstream;

import io.dcloud.H5E20CCC5.R;

/**
 * Stand-in for the stream-app runtime's StreamR (the runtime is a whole engine and is not rebuilt):
 * the ids of the runtime's resources that this project's code uses; they ship in src/main/res.
 */
public class StreamR {
    public static final int STREAMAPP_BACK_GUIDE = R.layout.streamapp_back_guide;
    public static final int STREAMAPP_BACK_GUIDE_TITLE = R.id.streamapp_back_guide_title;
    public static final int STREAMAPP_BACK_GUIDE_CHECKBOX = R.id.streamapp_back_guide_checkbox;
    public static final int STREAMAPP_BACK_GUIDE_SURE = R.id.streamapp_back_guide_sure;
    public static final int STREAMAPP_BACK_GUIDE_CANCEL = R.id.streamapp_back_guide_cancel;
}
