/*
 * Robolectric tests for the SDK's screens: the card-area chooser, the fingerprint opening screen,
 * the fingerprint check itself and the already-opened screen with its close dialog. Each test
 * starts from a fresh SDK init and registers a recorder for four event-bus tags, so every posted
 * event lands in events as tag, colon, data. Screens are hosted through ZjEsscExample.show, and
 * the fingerprint flag is read back from the SDK's simple store.
 */
package cn.com.norronix.zjessc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.com.norronix.zjessc.callback.Consumer;
import cn.com.norronix.zjessc.eventbus.WjEventBus;
import cn.com.norronix.zjessc.example.ZjEsscExample;
import cn.com.norronix.zjessc.model.Area;
import cn.com.norronix.zjessc.model.ZjEsscConfig;
import cn.com.norronix.zjessc.ui.fragment.AreaSelectFragment;
import cn.com.norronix.zjessc.ui.fragment.HasOpenPrintFingerprintsFragment;
import cn.com.norronix.zjessc.ui.fragment.PrintFingerprintsFragment;
import cn.com.norronix.zjessc.widget.CloseDialog;
import cn.com.norronix.zjessc.widget.RadioAreaView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZjEsscScreensTest {

    private static final List<String> TAGS = Arrays.asList("getArea", "close", "openfingerprint", "closefingerprint");
    /**
     * JUnit builds a new test instance per test, so this list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        ZjEsscSDK.init(ZjEsscConfig.newBuilder(RuntimeEnvironment.getApplication()).setPlatform("t").build());
        for (final String tag : TAGS) {
            Consumer<Object> consumer = new Consumer<Object>() {
                @Override
                public void accept(Object data) {
                    // Data that prints as an empty string is recorded as "close:".
                    events.add(tag + ":" + data);
                }
            };
            WjEventBus.getInit().register(tag, consumer);
        }
    }

    @After
    public void tearDown() {
        // Empties the bus's consumer collection, so the next setUp's registrations are the only
        // ones.
        WjEventBus.getInit().consumers.clear();
    }

    private AreaSelectFragment areaScreen() {
        ArrayList<Area> areas = new ArrayList<>();
        // Only the first area has "-1" in its fifth field, and row 0 is the one expected to show
        // as the card in use.
        areas.add(new Area("330100", "杭州市", "S1", "3", "-1", "sig.S1"));
        areas.add(new Area("330200", "宁波市", "S2", "3", "1", "sig.S2"));
        areas.add(new Area("330300", "温州市", "S3", "3", "1", "sig.S3"));
        Bundle args = new Bundle();
        args.putParcelableArrayList("data", areas);
        AreaSelectFragment fragment = new AreaSelectFragment();
        fragment.setArguments(args);
        ZjEsscExample.show(fragment);
        return fragment;
    }

    private static String fingerprintFlag() {
        return ZjEsscSDK.simpleStore().sp.getString(ZjEsscSDK.FINGERPRINT_KEY, "");
    }

    @Test
    public void areaSelectKeepsOneSelectionAndPostsItsSignInfoThenClose() {
        AreaSelectFragment fragment = areaScreen();
        RadioAreaView current = (RadioAreaView) fragment.areaLl.getChildAt(0);
        RadioAreaView first = (RadioAreaView) fragment.areaLl.getChildAt(1);
        RadioAreaView second = (RadioAreaView) fragment.areaLl.getChildAt(2);
        // The prompt counts all three areas, including the one in use.
        assertEquals("您有3社保卡，请选择1张", fragment.promptTv.getText().toString());
        assertEquals("当前使用", current.statusTv.getText().toString());
        // Every row but the last shows a divider.
        assertEquals(View.VISIBLE, first.divideView.getVisibility());
        assertEquals(View.INVISIBLE, second.divideView.getVisibility());

        // Clicking the in-use row selects nothing.
        current.performClick();
        assertNull(fragment.selectView);
        first.performClick();
        // Clicking the same row twice keeps it selected instead of toggling it off, and picking
        // another row clears the earlier one.
        second.performClick();
        second.performClick();
        assertFalse(first.areaIv.isSelected());
        assertTrue(second.areaIv.isSelected());
        fragment.submitBtn.performClick();
        // Submit posts the chosen row's sign info under getArea, then close, and finishes the host
        // activity.
        assertEquals(Arrays.asList("getArea:sig.S3", "close:"), events);
        assertTrue(fragment.getActivity().isFinishing());
    }

    @Test
    public void areaSelectSubmitWithoutChoiceAlertsAndBackCloses() {
        AreaSelectFragment fragment = areaScreen();
        fragment.submitBtn.performClick();
        assertEquals("请选择社保卡发卡地", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
        assertFalse(fragment.getActivity().isFinishing());

        // The back arrow posts close and finishes the host even with nothing chosen.
        fragment.getView().findViewById(R.id.backIv).performClick();
        assertEquals(Arrays.asList("close:"), events);
        assertTrue(fragment.getActivity().isFinishing());
    }

    @Test
    public void printFingerprintsShowsAgreementAndOpensAtMostOncePerThreeSeconds() {
        PrintFingerprintsFragment fragment = new PrintFingerprintsFragment();
        ZjEsscExample.show(fragment);
        Spanned text = (Spanned) fragment.btnAgreement.getText();
        // Calls the span's onClick directly instead of simulating a touch on the text.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(fragment.btnAgreement);
        assertEquals("《指纹验证服务协议》", ShadowToast.getTextOfLatestToast());

        fragment.submitBtn.performClick();
        BiometricPrompt first = ShadowBiometricPrompt.getCurrentPrompt();
        assertNotNull(first);
        // A second click straight away leaves the same prompt in place, because clicks within
        // three seconds of an accepted one are ignored.
        fragment.submitBtn.performClick();
        assertSame(first, ShadowBiometricPrompt.getCurrentPrompt());
        // Advances the main looper's clock by three seconds, so the next click opens a new prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        fragment.submitBtn.performClick();
        assertNotSame(first, ShadowBiometricPrompt.getCurrentPrompt());

        // Success posts openfingerprint with true and stores "1" under the fingerprint key.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("openfingerprint:true"), events);
        assertEquals("1", fingerprintFlag());
    }

    @Test
    public void fingerprintNotRecognisedKeepsListeningAndAnErrorFails() {
        ZjEsscSDK.openfingerprintVerification();
        // One unrecognised finger posts nothing and the prompt keeps listening; only the lockout
        // error ends it, with false and an empty flag.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("openfingerprint:false"), events);
        assertEquals("", fingerprintFlag());
    }

    @Test
    public void fingerprintOpenedCloseDialogCancelDismissesAndConfirmCloses() {
        // Seeds the flag as already opened.
        ZjEsscSDK.simpleStore().set(true, ZjEsscSDK.FINGERPRINT_KEY, "1");
        HasOpenPrintFingerprintsFragment fragment = new HasOpenPrintFingerprintsFragment();
        ZjEsscExample.show(fragment);
        fragment.submitBtn.performClick();
        CloseDialog dialog = (CloseDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel only dismisses the dialog, and the flag stays "1".
        dialog.btnCancle.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1", fingerprintFlag());

        fragment.submitBtn.performClick();
        // The second click reuses the dialog held in closeDialog instead of building a new one.
        assertSame(dialog, fragment.closeDialog);
        assertTrue(dialog.isShowing());
        // Confirm clears the stored flag and posts closefingerprint with true.
        dialog.btnSure.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("", fingerprintFlag());
        assertEquals(Arrays.asList("closefingerprint:true"), events);
    }
}
