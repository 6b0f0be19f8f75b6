/*
 * Tests AliPushModul's @ReactMethod calls and its static event helper under Robolectric. Most
 * calls resolve with the push service's state after the call, so one Answers list shows each step
 * in order. Settings that resolve nothing are checked through the text of the cloud push service.
 * Channel "1", created by MainApplication, is read back through NotificationManager. The logout
 * flag is read from the file SavaSharedPreferences uses.
 */
package com.cydetia.view.bjckxz.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.cydetia.view.bjckxz.Answers;
import com.cydetia.view.bjckxz.MainActivity;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AliPushModulTest {

  private ReactContext reactContext;
  private AliPushModul module;
  /**
   * JUnit builds a new test instance for each test, so every test starts with an empty list.
   */
  private final Answers answers = new Answers();

  @Before
  public void setUp() {
    reactContext = Robolectric.buildActivity(MainActivity.class).setup().get().getCurrentReactContext();
    module = (AliPushModul) reactContext.getNativeModule("AliPushModul");
  }

  /**
   * The push service's settings as text; tests check for fragments of it.
   */
  private String settings() {
    return PushServiceFactory.getCloudPushService().toString();
  }

  @Test
  public void bindAccountAndUnbindAccount() {
    module.bindAccount("alice", answers);
    module.unBindAccount(answers);
    assertEquals(Arrays.asList("alice", ""), answers);
  }

  @Test
  public void bindTagAndUnbindTag() {
    module.bindTag(1, () -> new ArrayList<>(Arrays.asList("lobby", "staff")), null, answers);
    module.unbindTag(1, () -> new ArrayList<>(Arrays.asList("lobby")), null, answers);
    assertEquals(Arrays.asList("lobby,staff", "staff"), answers);
  }

  @Test
  public void addAliasAndRemoveAlias() {
    // Aliases accumulate in order: after the second add both are listed, and removing the first
    // leaves only the second.
    module.addAlias("front-desk", answers);
    module.addAlias("night-shift", answers);
    module.removeAlias("front-desk", answers);
    assertEquals(Arrays.asList("front-desk", "front-desk,night-shift", "night-shift"), answers);
  }

  @Test
  public void bindPhoneNumberAndUnbindPhoneNumber() {
    module.bindPhoneNumber("13800000000", answers);
    module.unbindPhoneNumber(answers);
    assertEquals(Arrays.asList("13800000000", ""), answers);
  }

  @Test
  public void setDoNotDisturbAndCloseIt() {
    // 22:00 to 07:30 is accepted and echoed as text. Hour 24 is outside 0-23, so that call rejects
    // and adds the rejection text instead.
    module.setDoNotDisturb(22, 0, 7, 30, answers);
    module.setDoNotDisturb(24, 0, 7, 30, answers);
    assertEquals(Arrays.asList("22:00-07:30", "rejected invalid-time: hours run 0-23 and minutes 0-59"), answers);
    // Closing leaves the setting empty, which shows as "doNotDisturb= ".
    module.closeDoNotDisturbMode();
    assertTrue(settings(), settings().contains("doNotDisturb= "));
  }

  @Test
  public void setNotificationSoundFilePathSetsTheSoundOfChannel1() {
    // The sound is set on channel "1", the channel MainApplication.onCreate creates.
    module.setNotificationSoundFilePath("doorbell");
    NotificationManager notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    assertEquals("android.resource://com.cydetia.view.bjckxz/0",
        notificationManager.getNotificationChannel("1").getSound().toString());
    notificationManager.deleteNotificationChannel("1");
    module.setNotificationSoundFilePath("doorbell"); // no channel "1": nothing to change
  }

  @Test
  public void setNotificationIcons() {
    // A 96 by 96 bitmap shows as 96x96 in the settings, and the small icon id shows as given.
    module.setNotificationLargeIcon(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
    module.setNotificationSmallIcon(17);
    assertTrue(settings(), settings().contains("largeIcon=96x96 smallIcon=17"));
  }

  @Test
  public void pushChannelAndEventsForJavaCallers() {
    // checkPushChannelStatus resolves the current state, so off then on gives that order.
    module.turnOffPushChannel();
    module.checkPushChannelStatus(answers);
    module.turnOnPushChannel();
    module.checkPushChannelStatus(answers);
    assertEquals(Arrays.asList("off", "on"), answers);

    WritableNativeMap notice = new WritableNativeMap();
    notice.putString("title", "Parcel at the desk");
    // sendTransMisson is static, so Java code can emit without the module instance. The event
    // reaches the React context under its name, with an equal map.
    AliPushModul.sendTransMisson("PushNotice", notice);
    assertEquals("PushNotice", reactContext.getEmittedEvents().get(0).getKey());
    assertEquals(notice, reactContext.getEmittedEvents().get(0).getValue());
  }

  @Test
  public void isLogoutReadsTheStoredValueAndIsLogoutClearRemovesIt() {
    // Writes "1" under "logout" in the file SavaSharedPreferences uses. commit stores it before
    // the module reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences("SavaSharedPreferences", Context.MODE_PRIVATE)
        .edit().putString("logout", "1").commit();
    module.isLogout(answers);
    module.isLogoutClear(answers);
    module.isLogout(answers);
    // isLogoutClear resolves with null, and the later read gives "", as a missing key reads in
    // SavaSharedPreferences.
    assertEquals(Arrays.asList("1", null, ""), answers);
  }
}
