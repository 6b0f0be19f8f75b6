/* Stand-in for React Native's bridge (a host that can't run on the JVM): a plain Java map in place of the native one. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  @Override
  public String getString(String key) {
    return (String) values.get(key);
  }

  @Override
  public boolean getBoolean(String key) {
    return (Boolean) values.get(key);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
