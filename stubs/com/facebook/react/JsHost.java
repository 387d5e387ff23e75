// Stand-in for the JS side of React Native's host, whose JS engine is native code that cannot run
// here. It takes the app that Robolectric created from the manifest, turns its ReactNativeHost's
// packages into native modules as React Native's bridge does, and then plays the JS app's part:
// promises for the modules' methods, device events handed to its caller, the current activity and
// activity results handed on to the modules.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.soloader.SoLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

public class JsHost {
    public final Application app;
    private final BridgeReactContext context;
    private final NativeModuleRegistry modules;

    /**
     * Starts the app: the test class needs @LazyApplication(LazyLoad.ON), so that SoLoader's test
     * mode is on before Robolectric creates the Application and runs its onCreate.
     */
    public JsHost(BiConsumer<String, Object> events) {
        SoLoader.setInTestMode();
        app = RuntimeEnvironment.getApplication();
        context = new BridgeReactContext(app) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // Unlike React Native, where getJSModule passes calls through the bridge to the JS
                // engine, every method called on this proxy hands its first two arguments to
                // events and returns null. An emitter's emit(name, data) therefore reaches the
                // caller.
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                        (proxy, method, args) -> {
                            events.accept((String) args[0], args[1]);
                            return null;
                        }));
            }
        };
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, null);
        for (ReactPackage reactPackage : ((ReactApplication) app).getReactNativeHost().getPackages()) {
            builder.processPackage(reactPackage);
        }
        modules = builder.build();
    }

    public NativeModule module(String name) {
        return modules.getModule(name);
    }

    /** A Robolectric activity, resumed and made the current activity of the modules. */
    public <T extends Activity> T resumeActivity(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        context.onHostResume(activity);
        return activity;
    }

    public void activityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        context.onActivityResult(activity, requestCode, resultCode, data);
    }

    /** A JS promise: resolve completes settled, reject completes it with a Rejected. */
    public static Promise promise(CompletableFuture<Object> settled) {
        return new PromiseImpl(args -> settled.complete(args[0]), args -> {
            ReadableMap error = (ReadableMap) args[0];
            settled.completeExceptionally(new Rejected(error.getString("code"), error.getString("message")));
        });
    }

    public static class Rejected extends Exception {
        public final String code;

        Rejected(String code, String message) {
            super(code + ": " + message);
            this.code = code;
        }
    }
}
