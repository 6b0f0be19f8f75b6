/*
 * Reads and removes strings in the private preferences file "SavaSharedPreferences", where a
 * missing key reads as "". Each init call builds a new wrapper over the same file. Removal uses
 * apply(), which updates memory at once and writes to disk in the background.
 */
package com.cydetia.view.bjckxz.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own saved values, on SharedPreferences. */
public class SavaSharedPreferences {

  private final SharedPreferences preferences;

  private SavaSharedPreferences(Context context) {
    preferences = context.getSharedPreferences("SavaSharedPreferences", Context.MODE_PRIVATE);
  }

  public static SavaSharedPreferences init(Context context) {
    return new SavaSharedPreferences(context);
  }

  public String getSaveString(String key) {
    return preferences.getString(key, "");
  }

  public void cleanKey(String key) {
    preferences.edit().remove(key).apply();
  }
}
