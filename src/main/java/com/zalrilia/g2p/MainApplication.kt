/*
 * Sets up the React Native runtime. The host collects the autolinked packages, the video picker
 * package and, when present, a video trimmer package loaded by reflection. It then serves the
 * "index" bundle with Hermes, without developer support and with the new architecture off. The
 * React host is built from that native host, and native libraries are initialised when the
 * application is created.
 */
package com.zalrilia.g2p

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> {
      val packages = PackageList(this).packages
      
      // Add VideoPickerModule package manually
      packages.add(VideoPickerPackage())
      
      // Only add VideoTrimmerPackage if it exists
      try {
        // The class is looked up by name so the app still runs without it. Any failure, such as a
        // missing class, no no-argument constructor or a wrong type, is caught and only logged.
        val videoTrimmerClass = Class.forName("com.zalrilia.videotrimmer.VideoTrimmerPackage")
        val videoTrimmerPackage = videoTrimmerClass.getDeclaredConstructor().newInstance() as ReactPackage
        packages.add(videoTrimmerPackage)
        println("✅ VideoTrimmerPackage loaded successfully")
      } catch (e: Exception) {
        println("⚠️ VideoTrimmerPackage not found: ${e.message}")
      }
      
      return packages
    }

    override fun getJSMainModuleName(): String = "index"
    override fun getUseDeveloperSupport(): Boolean = false
    override val isNewArchEnabled: Boolean = false
    override val isHermesEnabled: Boolean = true
  }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
