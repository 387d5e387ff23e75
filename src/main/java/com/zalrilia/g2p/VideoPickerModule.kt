/*
 * Lets JavaScript pick one video from the device's media store and get back its content URI
 * through a promise. pickVideo stores the promise and launches the system picker. The listener
 * registered in init receives the activity result, settles the stored promise and clears it. Only
 * one pick can be pending at a time: a second call is rejected while the promise field is set.
 */
package com.zalrilia.g2p

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore

import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class VideoPickerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    
    companion object {
        private const val VIDEO_PICKER_REQUEST = 12345
    }
    
    /**
     * This is non-null only while a picker launch is outstanding, and that state means busy. It is
     * cleared after every settle so the next call can proceed.
     */
    private var pickerPromise: Promise? = null
    
    override fun getName(): String = "VideoPickerModule"

@ReactMethod
fun pickVideo(promise: Promise) {
    val currentActivity = getCurrentActivity()
    
    if (currentActivity == null) {
        promise.reject("ACTIVITY_NOT_AVAILABLE", "Activity doesn't exist")
        return
    }
    
    if (pickerPromise != null) {
        promise.reject("PICKER_BUSY", "Video picker is already active")
        return
    }
        
        pickerPromise = promise
        
        try {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            intent.type = "video/*"
            currentActivity.startActivityForResult(intent, VIDEO_PICKER_REQUEST)
        } catch (e: Exception) {
            // Clearing the field after a launch failure keeps later calls from being stuck on
            // PICKER_BUSY.
            pickerPromise?.reject("VIDEO_PICKER_ERROR", "Failed to open video picker: ${e.message}")
            pickerPromise = null
        }
    }
    
    private val activityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
            // Results with other request codes are ignored and leave any pending promise
            // untouched.
            if (requestCode == VIDEO_PICKER_REQUEST) {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val videoUri = data?.data
                        if (videoUri != null) {
                            pickerPromise?.resolve(videoUri.toString())
                        } else {
                            pickerPromise?.reject("VIDEO_PICKER_ERROR", "Could not get video URI")
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        pickerPromise?.reject("VIDEO_PICKER_CANCELLED", "Video picker was cancelled")
                    }
                    else -> {
                        pickerPromise?.reject("VIDEO_PICKER_ERROR", "Unknown error occurred")
                    }
                }
                pickerPromise = null
            }
        }
    }
    
    init {
        reactContext.addActivityEventListener(activityEventListener)
    }
}
