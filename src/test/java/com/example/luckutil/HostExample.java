package com.example.luckutil;

import android.app.Activity;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the uni-app host's part on Robolectric's phone and no more. It binds a Main to an
 * Activity, calls the @UniJSMethod named by -Dmethod with the JSON in -Doptions and/or a callback that
 * prints each invoke, prints what the method returns, and waits for the callback's last invoke.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        String name = System.getProperty("method");
        JSONObject options = JSON.parseObject(System.getProperty("options", "{}"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // every phone has a public Download folder; Robolectric's has none until it is made
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        Main module = new Main();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        module.mUniSDKInstance = module.mWXSDKInstance;

        Method method = null;
        for (Method m : Main.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no @UniJSMethod named " + name);
        }

        CountDownLatch done = new CountDownLatch(1);
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("invoke: " + JSON.toJSONString(data));
                done.countDown();
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("invokeAndKeepAlive: " + JSON.toJSONString(data));
            }
        };
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean waits = false;
        for (int i = 0; i < types.length; i++) {
            if (JSCallback.class.isAssignableFrom(types[i])) {
                args[i] = callback;
                waits = true;
            } else {
                args[i] = options;
            }
        }

        Object answer = method.invoke(module, args);
        if (method.getReturnType() != void.class) {
            System.out.println(JSON.toJSONString(answer));
        }
        if (waits && !done.await(150, TimeUnit.SECONDS)) {
            System.out.println("no answer from the callback");
        }
    }
}
