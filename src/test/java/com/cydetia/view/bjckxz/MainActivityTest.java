package com.cydetia.view.bjckxz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.cydetia.view.bjckxz.open.OpenModul;
import com.cydetia.view.bjckxz.push.AliPushModul;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void theAppStartsMakerHubWithBothModulesAndNotificationChannel1() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ReactContext reactContext = activity.getCurrentReactContext();
    assertTrue(reactContext.getNativeModule("AppUnlockModule") instanceof OpenModul);
    assertTrue(reactContext.getNativeModule("AliPushModul") instanceof AliPushModul);
    assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannel("1"));
  }
}
