/* Stand-in for React Native's bridge (a host that can't run on the JVM): an array that JavaScript passes. */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  ArrayList<Object> toArrayList();
}
