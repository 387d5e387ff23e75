package com.zalrilia.g2p;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class VideoPickerModuleTest {
    private static final Uri VIDEO = Uri.parse("content://media/external/video/media/7");

    private JsHost host;
    private VideoPickerModule picker;

    @Before
    public void start() {
        host = new JsHost((name, data) -> {});
        picker = (VideoPickerModule) host.module("VideoPickerModule");
    }

    @Test
    public void pickVideoOpensTheGalleryAndResolvesWithThePickedUri() throws Exception {
        Activity activity = host.resumeActivity(Activity.class);
        CompletableFuture<Object> first = pick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals("video/*", started.intent.getType());
        assertEquals(12345, started.requestCode);

        host.activityResult(activity, started.requestCode, Activity.RESULT_OK, new Intent().setData(VIDEO));
        assertEquals(VIDEO.toString(), first.get(1, SECONDS));

        // A second pick after the first has settled must be accepted, so the module has to drop
        // the settled promise; otherwise this pick would be rejected as PICKER_BUSY.
        CompletableFuture<Object> second = pick();
        host.activityResult(activity, 12345, Activity.RESULT_OK, new Intent().setData(VIDEO));
        assertEquals(VIDEO.toString(), second.get(1, SECONDS));
    }

    @Test
    public void pickVideoRejectsACancelOrAnAnswerWithoutData() {
        Activity activity = host.resumeActivity(Activity.class);
        CompletableFuture<Object> cancelled = pick();
        host.activityResult(activity, 12345, Activity.RESULT_CANCELED, null);
        assertEquals("VIDEO_PICKER_CANCELLED", rejection(cancelled));

        // RESULT_OK with a null intent carries no URI, so it gives VIDEO_PICKER_ERROR rather than
        // the cancel code.
        CompletableFuture<Object> empty = pick();
        host.activityResult(activity, 12345, Activity.RESULT_OK, null);
        assertEquals("VIDEO_PICKER_ERROR", rejection(empty));
    }

    @Test
    public void onlyOnePickAtATime() throws Exception {
        Activity activity = host.resumeActivity(Activity.class);
        CompletableFuture<Object> first = pick();
        assertEquals("PICKER_BUSY", rejection(pick()));

        // Request code 999 belongs to some other activity, so its result must leave the pending
        // pick unsettled.
        host.activityResult(activity, 999, Activity.RESULT_OK, new Intent().setData(VIDEO));
        assertFalse(first.isDone());
        host.activityResult(activity, 12345, Activity.RESULT_OK, new Intent().setData(VIDEO));
        assertEquals(VIDEO.toString(), first.get(1, SECONDS));
    }

    @Test
    public void pickVideoNeedsACurrentActivity() {
        // No activity has been resumed in this test, so the module finds no current one.
        assertEquals("ACTIVITY_NOT_AVAILABLE", rejection(pick()));
    }

    private CompletableFuture<Object> pick() {
        CompletableFuture<Object> settled = new CompletableFuture<>();
        picker.pickVideo(JsHost.promise(settled));
        return settled;
    }

    private static String rejection(CompletableFuture<Object> settled) {
        // A rejected promise makes get throw an ExecutionException whose cause is the
        // JsHost.Rejected built by reject. A resolve, or no answer within a second, makes
        // assertThrows fail.
        ExecutionException e = assertThrows(ExecutionException.class, () -> settled.get(1, SECONDS));
        return ((JsHost.Rejected) e.getCause()).code;
    }
}
