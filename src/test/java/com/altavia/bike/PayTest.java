/*
 * Drives both payment calls of BKMainActivity. For Alipay, the result reaches Unity as a log line
 * under UnityPlayer.TAG and reaches the user as a toast. For WeChat, FakeWeChat captures the
 * PayReq. Each test starts from a BKMainActivity built in setUp.
 */
package com.altavia.bike;

import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Before
    public void setUp() {
        Robolectric.buildActivity(BKMainActivity.class).setup();
    }

    /**
     * The log is cleared first, so only this payment's Unity message is read. It then waits up to
     * 500 × 10 ms = 5 s, idling the main looper each round so results posted there get delivered.
     * If no message arrives, get(0) throws and the test fails.
     */
    private static String payAliAndWait(String order) throws InterruptedException {
        ShadowLog.clear();
        BKMainActivity.Pay_Ali(order);
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg;
    }

    @Test
    public void aliPayTellsUnityAndTheUserWhetherItWasPaid() throws Exception {
        // With no queued answer, PayTask reports NOT_PAID, which produces the failure message and
        // toast.
        assertEquals("MMIScene.OnPayFailed(Ali:" + PayTask.NOT_PAID + ")", payAliAndWait("order=1"));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

        // Queues one answer for the next pay call only; the result code then appears inside the
        // success message.
        PayTask.answerNextPayForTest("9000");
        assertEquals("MMIScene.OnPaySuccess(Ali:9000)", payAliAndWait("order=2"));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatPayHandsThePayRequestToWeChat() throws Exception {
        FakeWeChat weChat = new FakeWeChat(0);
        // Each argument is a distinct string, so the join below shows every one landed in its own
        // PayReq field, in order.
        BKMainActivity.Pay_Wx("app", "partner", "prepay", "nonce", "1700000000", "Sign=WXPay", "sign");
        PayReq request = (PayReq) weChat.sent.get(0);
        assertEquals("app partner prepay nonce 1700000000 Sign=WXPay sign",
                String.join(" ", request.appId, request.partnerId, request.prepayId, request.nonceStr,
                        request.timeStamp, request.packageValue, request.sign));
    }
}
