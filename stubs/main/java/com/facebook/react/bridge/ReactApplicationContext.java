/* Stand-in for React Native's bridge (a host that can't run on the JVM): the context that modules are created with. */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context);
  }
}
