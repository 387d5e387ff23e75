// Stand-in for React Native's WritableNativeMap, whose storage lives in C++ that cannot load here:
// the same map kept in Java. It comes ahead of React Native's class on the test class path.
package com.facebook.react.bridge;

public class WritableNativeMap extends JavaOnlyMap {}
