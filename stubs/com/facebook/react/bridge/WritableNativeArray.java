// Stand-in for React Native's WritableNativeArray, whose storage lives in C++ that cannot load
// here: the same array kept in Java. It comes ahead of React Native's class on the test class path.
package com.facebook.react.bridge;

public class WritableNativeArray extends JavaOnlyArray {}
