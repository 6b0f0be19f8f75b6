/*
 * Bridges a cloud push SDK's CloudPushService to React Native as "AliPushModul". The constructor
 * fetches the service from PushServiceFactory and stores it, with the context, in static fields,
 * so the static sendTransMisson can emit JavaScript events from code that holds no module
 * instance. Most bridged methods pass their arguments straight to the service with a
 * CommonCallback that resolves the JavaScript promise with the SDK's result string or rejects it
 * with the SDK's error code and message. The logout flag is read and cleared through
 * SavaSharedPreferences under the key "logout".
 */
package com.cydetia.view.bjckxz.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.cydetia.view.bjckxz.util.SavaSharedPreferences;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/*云推送*/
public class AliPushModul extends ReactContextBaseJavaModule {
  /**
   * Static, so all instances share them and each new module overwrites them; both are null until
   * the first module is constructed, and static callers must not run before that.
   */
  private static CloudPushService pushService;
  private static ReactContext reactContext;

  public AliPushModul(ReactApplicationContext reactContext) {
    super(reactContext);
    pushService = PushServiceFactory.getCloudPushService();
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "AliPushModul";
  }

  //开启推送相关接口
  public void turnOnPushChannel() {
    // Without @ReactMethod and with empty callbacks, this is callable only from Java, and success
    // or failure is never reported.
    pushService.turnOnPushChannel(new CommonCallback() {
      @Override
      public void onSuccess(String result) {

      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {

      }
    });
  }

  //关闭推送
  public void turnOffPushChannel() {
    pushService.turnOffPushChannel(new CommonCallback() {
      @Override
      public void onSuccess(String result) {

      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {

      }
    });
  }

  //检查推送通道状态
  public void checkPushChannelStatus(final Promise promise) {
    // Without @ReactMethod, JavaScript cannot call this; a Java caller supplies the promise, which
    // gets the SDK's status string as-is.
    pushService.checkPushChannelStatus(new CommonCallback() {
      @Override
      public void onSuccess(String status) {
        promise.resolve(status);
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {
        promise.reject(errorCode, errorMessage);
      }
    });
  }

  @ReactMethod
  // 绑定账号
  public void bindAccount(String account, final Promise promise) {
    // The promise settles only when the SDK calls back, and it stays pending if the SDK never
    // does.
    pushService.bindAccount(account, new CommonCallback() {
      @Override
      public void onSuccess(String result) {
        promise.resolve(result);
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {
        promise.reject(errorCode, errorMessage);
      }
    });
  }

  @ReactMethod
  //解绑账号
  public void unBindAccount(final Promise promise) {
    pushService.unbindAccount(new CommonCallback() {
      @Override
      public void onSuccess(String result) {
        promise.resolve(result);
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {
        promise.reject(errorCode, errorMessage);
      }
    });
  }

  /**
   * Tags must be strings only: copying the list into a String array throws ArrayStoreException for
   * numbers or other values, while an empty array gives a zero-length one.
   */
  @ReactMethod
  //绑定标签
  public void bindTag(int target, ReadableArray tags, String alias, final Promise promise) {
    // target, tags and alias pass to the SDK unchanged, tags as a String array, and their meaning
    // is defined there.
    pushService.bindTag(target, tags.toArrayList().toArray(new String[0]), alias, new CommonCallback() {
      @Override
      public void onSuccess(String result) {
        promise.resolve(result);
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {
        promise.reject(errorCode, errorMessage);
      }
    });
  }

  @ReactMethod
  //解绑标签
  public void unbindTag(int target, ReadableArray tags, String alias, final Promise promise) {
    // Uses the same string-only conversion as bindTag.
    pushService.unbindTag(target, tags.toArrayList().toArray(new String[0]), alias, new CommonCallback() {
      @Override
      public void onSuccess(String result) {
        promise.resolve(result);
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {
        promise.reject(errorCode, errorMessage);
      }
    });
  }

  @ReactMethod
  //添加设备别名
  public void addAlias(String alias, final Promise promise) {
    pushService.addAlias(alias, new CommonCallback() {
      @Override
      public void onSuccess(String result) {
        promise.resolve(result);
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {
        promise.reject(errorCode, errorMessage);
      }
    });
  }

  @ReactMethod
  //删除设备别名
  public void removeAlias(String alias, final Promise promise) {
    pushService.removeAlias(alias, new CommonCallback() {
      @Override
      public void onSuccess(String result) {
        promise.resolve(result);
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {
        promise.reject(errorCode, errorMessage);
      }
    });
  }

  @ReactMethod
  //设置通知声音
  public void setNotificationSoundFilePath(String soundName) {
    int soundId = reactContext.getResources().getIdentifier(soundName, "raw", reactContext.getPackageName());
    String soundUri = "android.resource://" + reactContext.getPackageName() + "/" + soundId;
    // From Oreo on, the sound belongs to channel "1", and the changed channel is registered again.
    // getNotificationChannel returns null for an unknown id, and then nothing changes. Older
    // versions set the sound through the push SDK instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel notificationChannel = notificationManager.getNotificationChannel("1");
      if (notificationChannel != null) {
        // Reusing the channel's current audio attributes means only the sound URI is replaced.
        AudioAttributes audioAttributes = notificationChannel.getAudioAttributes();
        notificationChannel.setSound(Uri.parse(soundUri), audioAttributes);
        notificationManager.createNotificationChannel(notificationChannel);
      }
    } else {
      pushService.setNotificationSoundFilePath(soundUri);
    }
  }

    //设置通知大图标
  public void setNotificationLargeIcon(Bitmap bitmap) {
    // This has no @ReactMethod, as a Bitmap can't cross the bridge, so only Java code can call it.
    pushService.setNotificationLargeIcon(bitmap);
  }

  @ReactMethod
    //设置小图标
  public void setNotificationSmallIcon(int smallIcon) {
    // The int is passed straight to the SDK as the icon id, with no lookup by name.
    pushService.setNotificationSmallIcon(smallIcon);
  }

  @ReactMethod
    //设置免打扰
  public void setDoNotDisturb(int startHour, int startMinute, int endHour, int endMinute, final Promise promise) {
    // The four values pass unchecked, and the promise settles with the SDK's callback.
    pushService.setDoNotDisturb(startHour, startMinute, endHour, endMinute, new CommonCallback() {
      @Override
      public void onSuccess(String result) {
        promise.resolve(result);
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {
        promise.reject(errorCode, errorMessage);
      }
    });
  }

  @ReactMethod
    //关闭勿扰模式
  public void closeDoNotDisturbMode() {
    // No callback is passed, so JavaScript gets no confirmation.
    pushService.closeDoNotDisturbMode();
  }


  @ReactMethod
    //绑定手机号
  public void bindPhoneNumber(String phone, final Promise promise) {
    // The phone string passes unchanged, and the promise follows the SDK's result.
    pushService.bindPhoneNumber(phone, new CommonCallback() {
      @Override
      public void onSuccess(String result) {
        promise.resolve(result);
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {
        promise.reject(errorCode, errorMessage);
      }
    });
  }

  @ReactMethod
    //解绑手机号
  public void unbindPhoneNumber(final Promise promise) {
    pushService.unbindPhoneNumber(new CommonCallback() {
      @Override
      public void onSuccess(String result) {
        promise.resolve(result);
      }

      @Override
      public void onFailed(String errorCode, String errorMessage) {
        promise.reject(errorCode, errorMessage);
      }
    });
  }

  //获取登出状态
  @ReactMethod
  public void isLogout(Promise promise) {
    // Resolves whatever getSaveString returns for "logout"; isLogoutClear below removes that key,
    // so JavaScript can read the flag once and then clear it.
    promise.resolve(SavaSharedPreferences.init(reactContext).getSaveString("logout"));
  }

  //清除登出状态
  @ReactMethod
  public void isLogoutClear(Promise promise) {
    SavaSharedPreferences.init(reactContext).cleanKey("logout");
    promise.resolve(null);
  }

  //发送事件
  public static void sendTransMisson(String channel, WritableMap map) {
    // Static so push receivers can emit without a module reference; it uses the context of the
    // most recently constructed module.
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(channel, map);
  }
}
