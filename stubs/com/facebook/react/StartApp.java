// The start command, not a test: starts the app under Robolectric as Android would, with the
// stand-ins, and plays the JS app's part on one video file, printing each promise's result and each
// event. mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
//     -Dvideo=FILE -DstartTime=1 -DendTime=3
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyMap;
import com.zalrilia.videotrimmer.VideoTrimmerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartApp {
    @Test
    public void start() throws Exception {
        JsHost host = new JsHost((name, data) -> System.out.println("event " + name + ": " + data));
        host.resumeActivity(Activity.class);
        VideoTrimmerModule trimmer = (VideoTrimmerModule) host.module("VideoTrimmer");
        String video = System.getProperty("video");

        CompletableFuture<Object> info = new CompletableFuture<>();
        trimmer.getVideoInfo(video, JsHost.promise(info));
        print("getVideoInfo", info);

        CompletableFuture<Object> trim = new CompletableFuture<>();
        trimmer.showEditor(video, JavaOnlyMap.of(
                "startTime", Double.parseDouble(System.getProperty("startTime")),
                "endTime", Double.parseDouble(System.getProperty("endTime"))), JsHost.promise(trim));
        print("showEditor", trim);
    }

    private static void print(String method, CompletableFuture<Object> settled) throws Exception {
        try {
            System.out.println(method + " resolved: " + settled.get(60, TimeUnit.SECONDS));
        } catch (ExecutionException e) {
            System.out.println(method + " rejected: " + e.getCause().getMessage());
        }
    }
}
