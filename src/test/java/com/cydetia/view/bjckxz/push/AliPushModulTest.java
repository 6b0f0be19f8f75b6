package com.cydetia.view.bjckxz.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.cydetia.view.bjckxz.MainActivity;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
  private final List<Object> answers = new ArrayList<>();

  @Before
  public void setUp() {
    reactContext = Robolectric.buildActivity(MainActivity.class).setup().get().getCurrentReactContext();
    module = (AliPushModul) reactContext.getNativeModule("AliPushModul");
  }

  private String settings() {
    return PushServiceFactory.getCloudPushService().toString();
  }

  @Test
  public void bindAccountAndUnbindAccount() {
    module.bindAccount("alice", answers::add);
    module.unBindAccount(answers::add);
    assertEquals(Arrays.asList("alice", ""), answers);
  }

  @Test
  public void bindTagAndUnbindTag() {
    module.bindTag(1, new String[] {"lobby", "staff"}, null, answers::add);
    module.unbindTag(1, new String[] {"lobby"}, null, answers::add);
    assertEquals(Arrays.asList("lobby,staff", "staff"), answers);
  }

  @Test
  public void addAliasAndRemoveAlias() {
    module.addAlias("front-desk", answers::add);
    module.addAlias("night-shift", answers::add);
    module.removeAlias("front-desk", answers::add);
    assertEquals(Arrays.asList("front-desk", "front-desk,night-shift", "night-shift"), answers);
  }

  @Test
  public void bindPhoneNumberAndUnbindPhoneNumber() {
    module.bindPhoneNumber("13800000000", answers::add);
    module.unbindPhoneNumber(answers::add);
    assertEquals(Arrays.asList("13800000000", ""), answers);
  }

  @Test
  public void setDoNotDisturbAndCloseIt() {
    module.setDoNotDisturb(22, 0, 7, 30, answers::add);
    assertEquals(Arrays.asList("22:00-07:30"), answers);
    module.closeDoNotDisturbMode();
    assertTrue(settings(), settings().contains("doNotDisturb= "));
  }

  @Test
  public void setNotificationSoundFilePathSetsTheSoundOfChannel1() {
    module.setNotificationSoundFilePath("doorbell");
    Application app = RuntimeEnvironment.getApplication();
    assertEquals("android.resource://com.cydetia.view.bjckxz/0",
        app.getSystemService(NotificationManager.class).getNotificationChannel("1").getSound().toString());
  }

  @Test
  public void setNotificationIcons() {
    module.setNotificationLargeIcon(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
    module.setNotificationSmallIcon(17);
    assertTrue(settings(), settings().contains("largeIcon=96x96 smallIcon=17"));
  }

  @Test
  public void pushChannelAndEventsForJavaCallers() {
    module.turnOffPushChannel();
    module.checkPushChannelStatus(answers::add);
    module.turnOnPushChannel();
    module.checkPushChannelStatus(answers::add);
    assertEquals(Arrays.asList("off", "on"), answers);

    WritableNativeMap notice = new WritableNativeMap();
    notice.putString("title", "Parcel at the desk");
    AliPushModul.sendTransMisson("PushNotice", notice);
    assertEquals("PushNotice", reactContext.getEmittedEvents().get(0).getKey());
    assertEquals(notice, reactContext.getEmittedEvents().get(0).getValue());
  }

  @Test
  public void isLogoutReadsTheStoredValueAndIsLogoutClearRemovesIt() {
    RuntimeEnvironment.getApplication().getSharedPreferences("SavaSharedPreferences", Context.MODE_PRIVATE)
        .edit().putString("logout", "1").commit();
    module.isLogout(answers::add);
    module.isLogoutClear(answers::add);
    module.isLogout(answers::add);
    assertEquals(Arrays.asList("1", ""), answers);
  }
}
