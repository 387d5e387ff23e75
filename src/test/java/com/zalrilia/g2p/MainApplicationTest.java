/*
 * Checks that starting the app under Robolectric yields a MainApplication whose React packages
 * give both native modules under the names the JS side uses. JsHost builds the modules from the
 * app's ReactNativeHost packages, and the event callback here drops every event because none is
 * checked.
 */
package com.zalrilia.g2p;

import static org.junit.Assert.assertTrue;

import com.facebook.react.JsHost;
import com.zalrilia.videotrimmer.VideoTrimmerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainApplicationTest {
    @Test
    public void startGivesBothNativeModules() {
        JsHost host = new JsHost((name, data) -> {});

        assertTrue(host.app instanceof MainApplication);
        assertTrue(host.module("VideoPickerModule") instanceof VideoPickerModule);
        assertTrue(host.module("VideoTrimmer") instanceof VideoTrimmerModule);
    }
}
