package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's PayTask (billing is not rebuilt): every payment answers unpaid, with the
 * resultStatus 6001 (cancelled). Only a test's own call to answerNextPayForTest sets another
 * status, for the next payment alone.
 */
public class PayTask {

    public static final String NOT_PAID = "6001";

    private static volatile String nextStatus = NOT_PAID;

    public PayTask(Activity activity) {
    }

    public static void answerNextPayForTest(String resultStatus) {
        nextStatus = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", nextStatus);
        result.put("result", "");
        result.put("memo", NOT_PAID.equals(nextStatus) ? "not paid" : "");
        nextStatus = NOT_PAID;
        return result;
    }
}
