/* Stand-in for React Native's bridge (a host that can't run on the JVM): the answer to a JavaScript call. */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
