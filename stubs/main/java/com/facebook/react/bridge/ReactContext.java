/*
 * Stand-in for React Native's bridge (a host that can't run on the JVM). It keeps the native modules
 * by name, as JavaScript finds them, and in place of the JavaScript side it keeps and prints every
 * device event emitted, so that a caller can read it.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new HashMap<>();
  private final List<Map.Entry<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
    System.out.println("event " + eventName + " " + data);
    events.add(new AbstractMap.SimpleEntry<>(eventName, data));
  };

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  /** The events emitted so far, oldest first, each as its name and its data. */
  public List<Map.Entry<String, Object>> getEmittedEvents() {
    return events;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    // Every interface gets this one emitter, so asking for any JavaScript module other than
    // RCTDeviceEventEmitter throws ClassCastException, while React Native returns a proxy for each
    // module interface.
    return jsInterface.cast(emitter);
  }
}
