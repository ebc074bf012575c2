/*
 * Puts a dynamic-proxy IWXAPI into BKMainActivity's static wx field by reflection. Tests can then
 * read every request the code sends to WeChat and choose the API level it reports. Build it after
 * the activity is set up, because any later assignment to wx replaces the proxy.
 */
package com.altavia.bike;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Takes the place of BKMainActivity's WeChat API, as if WeChat were installed at the given API level. */
final class FakeWeChat {
    /**
     * Each request passed to sendReq, in call order.
     */
    final List<BaseReq> sent = new ArrayList<>();

    FakeWeChat(int supportApi) throws Exception {
        IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                        return true;
                    }
                    // Only getWXAppSupportAPI gets the level given to the constructor; any other
                    // method except sendReq returns null.
                    return method.getName().equals("getWXAppSupportAPI") ? supportApi : null;
                });
        Field wx = BKMainActivity.class.getDeclaredField("wx");
        wx.setAccessible(true);
        // The field is static, so the target object is null.
        wx.set(null, api);
    }
}
