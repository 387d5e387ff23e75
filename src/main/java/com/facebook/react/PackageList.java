/*
 * Lists the packages whose native modules the app registers. getPackages copies the list into a
 * new ArrayList on every call, so a caller may add packages to it, and the constructor ignores its
 * host.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked packages of the app. This code uses no native library besides React Native's own,
 * so the list holds its MainReactPackage alone.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}
