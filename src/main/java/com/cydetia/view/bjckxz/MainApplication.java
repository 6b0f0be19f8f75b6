/*
 * Starts the React Native host with the app's two native modules and, when the process starts,
 * creates notification channel "1". One ReactNativeHost is built per Application, and
 * getReactNativeHost returns that same host every time. Its single package creates an OpenModul
 * and an AliPushModul for each React context it is given.
 */
package com.cydetia.view.bjckxz;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.cydetia.view.bjckxz.open.OpenModul;
import com.cydetia.view.bjckxz.push.AliPushModul;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      // The app's one package: its two native modules.
      return Collections.singletonList(
          reactContext -> Arrays.asList(new OpenModul(reactContext), new AliPushModul(reactContext)));
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // AliPushModul.setNotificationSoundFilePath sets the sound of this channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // NotificationChannel exists only from API 26 (O), so older versions skip this. The id "1"
      // is the channel that MainActivityTest and the push module's sound setting look up.
      NotificationChannel channel = new NotificationChannel("1", "Notifications", NotificationManager.IMPORTANCE_HIGH);
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
  }
}
