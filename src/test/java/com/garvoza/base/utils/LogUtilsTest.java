/*
 * Checks LogUtils under Robolectric by reading the lines that ShadowLog captured and filtering
 * them by tag. A single test covers the level threshold, how tag parts and a format string shape a
 * line, how throwException hands the line to the callback, and how a long message is split into
 * chunks. LogUtils keeps its tag, level and callback in static state, so tearDown puts them back
 * after every test.
 */
package com.garvoza.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    @After
    public void tearDown() {
        LogUtils.setCallback(null);
        // An empty tag and LOG_LEVEL_NONE leave later tests with logging off and nothing reported.
        LogUtils.initLog(RuntimeEnvironment.getApplication(), "", LogUtils.LOG_LEVEL_NONE);
    }

    static List<ShadowLog.LogItem> logs(String tag) {
        List<ShadowLog.LogItem> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Lines starting with "initLog" are left out, so only the test's own calls are
            // counted.
            if (item.tag.equals(tag) && !item.msg.startsWith("initLog")) {
                out.add(item);
            }
        }
        return out;
    }

    @Test
    public void builderFormatsTagsLevelsChunksAndReportsExceptions() {
        LogUtils.initLog(RuntimeEnvironment.getApplication(), "T1", LogUtils.LOG_LEVEL_I);
        List<String> reported = new ArrayList<>();
        LogUtils.setCallback(reported::add);
        // With the level set to I, a debug line falls below the threshold, and the single line
        // counted below shows it was dropped.
        LogUtils.obtain().d("hidden");
        // The empty tag part is dropped and " b " is trimmed, which gives the "<a b>" prefix
        // checked below.
        LogUtils.Builder builder = LogUtils.obtain().tag("a", "", " b ").format("n=%d %s").throwException(true);
        builder.w(7, "x");
        // Only one WARN line is expected, so this second call on the same builder from obtain()
        // logs nothing.
        builder.w(8, "y");
        List<ShadowLog.LogItem> items = logs("T1");
        assertEquals(1, items.size());
        assertEquals(Log.WARN, items.get(0).type);
        // The part between the brackets is not pinned down; only the tag prefix and the formatted
        // text after " - " are checked.
        assertTrue(items.get(0).msg, items.get(0).msg.startsWith("<a b>[") && items.get(0).msg.endsWith(" - n=7 x"));
        // throwException(true) sends the exact logged line to the callback.
        assertEquals(List.of(items.get(0).msg), reported);

        StringBuilder longMessage = new StringBuilder();
        for (int i = 0; i < 7000; i++) {
            longMessage.append('z');
        }
        LogUtils.obtain().mainTAG("T2").e(longMessage);
        List<ShadowLog.LogItem> chunks = logs("T2");
        // 7000 characters come out as three lines under tag T2, the first of them at the full
        // chunk length.
        assertEquals(3, chunks.size());
        assertEquals(LogUtils.MAX_CHUNK_LENGTH, chunks.get(0).msg.length());
        // This builder did not set throwException, so the callback still holds only the first
        // line.
        assertEquals(1, reported.size());
    }
}
