/*
 * Bridges a Bluetooth lock-unlocking SDK to React Native JavaScript as the module
 * "AppUnlockModule". JavaScript first calls registerApp, registerAppWithApiRoot or initBindInfo.
 * That lazily builds one UnlockTool2 and registers it with the stored apiRoot, appId, appSecret
 * and userId, and later calls reuse and re-register the same instance. Unlock, clear and Bluetooth
 * checks do nothing, or report false, until that instance exists. Results arrive later through SDK
 * callbacks, each turned into a string map with "err" and "msg" and emitted as OpenSuccess,
 * OpenFail, ScanningDevcies or BatteryLow.
 */
package com.cydetia.view.bjckxz.open;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evvoro.slocksdk.ble.UnlockTool2;
import com.evvoro.slocksdk.ble.UnlockToolCallback;

import java.util.List;

import org.json.JSONObject;

public class OpenModul extends ReactContextBaseJavaModule {

  /**
   * Stays null until the first createUnlockTool2 call and is never reset, so every guarded method
   * below is a no-op before registration.
   */
  private UnlockTool2 unlockTool2;
  /**
   * Used both to construct the SDK tool and, inside the callbacks, to reach the JavaScript event
   * emitter.
   */
  private ReactApplicationContext reactContext;

  /**
   * These four values go to the SDK on every createUnlockTool2 call. apiRoot keeps this default
   * until registerAppWithApiRoot replaces it, and it then stays replaced.
   */
  private String apiRoot = "https://api.unlock-service.example";
  /**
   * No method in this class assigns appId or appSecret, so they reach the SDK with their initial
   * values.
   */
  private String appId = "";
  private String appSecret = "";
  /**
   * Both register methods overwrite this before calling createUnlockTool2, so the SDK always sees
   * the latest user.
   */
  private String userId = "";


  public OpenModul(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "AppUnlockModule";
  }


  /**
   * The null check limits construction to once, but registerApp runs on every call; registering
   * user "a" and then "b" re-registers the same tool with "b".
   */
  void createUnlockTool2() {
    if (unlockTool2 == null) {
      unlockTool2 = new UnlockTool2(this.reactContext, new UnlockToolCallback() {

        //开锁成功
        @Override
        public void unlockDoneSucceeded(String deviceId, String deviceName, double openTime) {
          WritableMap params = new WritableNativeMap();
          // JavaScript tells success from failure by the event name: the failure callbacks below
          // also send err "0" or other codes, but only this one emits OpenSuccess.
          params.putString("err", "0");
          params.putString("msg", "开锁成功");
          params.putString("deviceId", deviceId);
          params.putString("deviceName", deviceName);
          // The openTime argument is not forwarded to JavaScript.
          sendTransMisson(reactContext, "OpenSuccess", params);
        }

        //开锁失败
        @Override
        public void unlockDoneFailed(String deviceId, String deviceName, String error) {
          WritableMap params = new WritableNativeMap();
          // The SDK's own error text goes out as msg, with the same err value as a success.
          params.putString("err", "0");
          params.putString("deviceId", deviceId);
          params.putString("deviceName", deviceName);
          params.putString("msg", error);
          sendTransMisson(reactContext, "OpenFail", params);
        }

        //蓝牙未点亮
        @Override
        public void bleIsNotReady() {
          WritableMap params = new WritableNativeMap();
          // No device is known at this point, so the event carries only err and msg.
          params.putString("err", "1");
          params.putString("msg", "请打开蓝牙");
          sendTransMisson(reactContext, "OpenFail", params);
        }

        //锁的有效使用时间未到
        @Override
        public void ekeyIsBeforeEffectTime(String deviceId, String deviceName) {
          WritableMap params = new WritableNativeMap();
          // Code "6" marks a key not yet valid, while "5" in the next callback marks an expired
          // one.
          params.putString("err", "6");
          params.putString("deviceId", deviceId);
          params.putString("deviceName", deviceName);
          params.putString("msg", "钥匙未生效");
          sendTransMisson(reactContext, "OpenFail", params);
        }

        //锁的有效使用时间已过
        @Override
        public void ekeyIsAfterEffectTime(String deviceId, String deviceName) {
          WritableMap params = new WritableNativeMap();
          params.putString("err", "5");
          params.putString("deviceId", deviceId);
          params.putString("deviceName", deviceName);
          params.putString("msg", "钥匙已过期");
          sendTransMisson(reactContext, "OpenFail", params);
        }

        //不可用状态——冻结
        @Override
        public void ekeyIsUnavailable(String deviceId, String deviceName) {
          // Unlike the other key callbacks, this one puts no deviceId in the event and embeds
          // deviceName in the message text.
          WritableMap params = new WritableNativeMap();
          params.putString("err", "3");
          params.putString("deviceName", deviceName);
          params.putString("msg", "钥匙“" + deviceName + "”已冻结,请联系管理员");
          sendTransMisson(reactContext, "OpenFail", params);
        }

        //开锁超时
        @Override
        public void unlockTimeout() {
          WritableMap params = new WritableNativeMap();
          params.putString("err", "2");
          params.putString("msg", "开锁超时");
          sendTransMisson(reactContext, "OpenFail", params);
        }

        //搜索回调
        @Override
        public void foundDevices(List<JSONObject> list) {
          // List.toString on JSONObjects gives a JSON array text such as [{"a":1}, {"b":2}], or
          // "[]" for an empty scan, and it is sent in both msg and data.
          WritableMap params = new WritableNativeMap();
          params.putString("err", "0");
          params.putString("msg", list.toString());
          params.putString("data", list.toString());
          // JavaScript listeners must subscribe to this exact spelling.
          sendTransMisson(reactContext, "ScanningDevcies", params);
        }

        //钥匙期限错误
        @Override
        public void timeError(String deviceId, String deviceName) {
          WritableMap params = new WritableNativeMap();
          // Code "3" is shared with ekeyIsUnavailable, so only msg or deviceName separates the
          // two, and this event carries no device fields.
          params.putString("err", "3");
          params.putString("msg", "钥匙期限有问题，请联系物业");
          sendTransMisson(reactContext, "OpenFail", params);
        }

        @Override
        public void batteryLowAlert(String deviceId) {
          WritableMap params = new WritableNativeMap();
          // Code "4" is shared with infoMatchErr, but this goes out on the separate BatteryLow
          // event, and deviceId is not included.
          params.putString("err", "4");
          params.putString("msg", "该设备电量过低，请尽快更换设备电池，以免影响使用。");
          sendTransMisson(reactContext, "BatteryLow", params);
        }

        //钥匙用户信息异常
        @Override
        public void infoMatchErr(String deviceId, String deviceName) {
          WritableMap params = new WritableNativeMap();
          params.putString("err", "4");
          params.putString("deviceId", deviceId);
          params.putString("deviceName", deviceName);
          params.putString("msg", "该钥匙绑定信息异常。");
          sendTransMisson(reactContext, "OpenFail", params);
        }

        @Override
        public void userNotCertified(String deviceId, String deviceName) {
          WritableMap params = new WritableNativeMap();
          // This sends the same msg as infoMatchErr, so only err "7" against "4" tells the two
          // apart.
          params.putString("err", "7");
          params.putString("deviceId", deviceId);
          params.putString("deviceName", deviceName);
          params.putString("msg", "该钥匙绑定信息异常。");
          sendTransMisson(reactContext, "OpenFail", params);
        }
      });
    }
    // Runs even when the tool already existed, so each register call reaches the SDK again.
    unlockTool2.registerApp(apiRoot, appId, appSecret, userId);
  }

  @ReactMethod
  public void registerApp(String user, Promise promise) {
    // This form leaves apiRoot at whatever it was last set to.
    this.userId = user;
    createUnlockTool2();
    // Resolves as soon as registerApp returns and reports no SDK outcome, so errors surface only
    // through later events.
    promise.resolve(null);
  }

  @ReactMethod
  public void registerAppWithApiRoot(String apiRoot, String user, Promise promise) {
    // The new root persists and is reused by later plain registerApp calls.
    this.apiRoot = apiRoot;
    this.userId = user;
    Log.i("OpenModul", "token: " + this.apiRoot + ">>>>>>>>>>>>>>>" + this.userId);
    createUnlockTool2();
    promise.resolve(null);
  }

  @ReactMethod
  public void initBindInfo(String matchInfo, String hardware) {
    // Ensures the tool exists, which also registers it with whatever userId is stored at that
    // moment.
    createUnlockTool2();
    // the SDK takes the two values in reverse order
    unlockTool2.initMatchInfo(hardware, matchInfo);
  }

  //打开指定锁
  @ReactMethod
  public void openSingleLock(String data) {
    if (unlockTool2 != null) {
      // The data string goes to the SDK unparsed, and the result comes back only as an event.
      unlockTool2.unlockTheDevice(data);
    }
  }

  @ReactMethod
  public void clearUserKeys() {
    if (unlockTool2 != null) {
      unlockTool2.clearData();
    }
  }

  //判断蓝牙和定位是否被打开
  @ReactMethod
  public void isBleGps(Promise promise) {
    WritableMap params = new WritableNativeMap();
    boolean ble = false;
    boolean isGps = false;

    if (unlockTool2 != null) {
      // Before registration, ble stays false whatever the real adapter state, while isGPS is read
      // independently.
      ble = unlockTool2.isBleOpen();
    }

    isGps = isLocationEnabled();
    params.putBoolean("isBle", ble);
    params.putBoolean("isGPS", isGps);
    promise.resolve(params);
  }

  //开锁
  @ReactMethod
  public void openLock() {
    if (unlockTool2 != null) {
      // This passes an empty name, where openDesignatedDevice passes the caller's key name.
      unlockTool2.startUnlocking("");
    }
  }


  /**
   * 扫描指定钥匙，并开锁
   *
   * @param keyName 钥匙名称
   */
  @ReactMethod
  public void openDesignatedDevice(String keyName) {
    if (unlockTool2 != null) {
      unlockTool2.startUnlocking(keyName);
    }
  }

  /*获取GPS定位情况*/
  public boolean isLocationEnabled() {
    // From KitKat, LOCATION_MODE 0 means location off, and a missing setting also yields false;
    // older systems list allowed providers, such as "gps,network", and a null or empty list yields
    // false.
    int locationMode = 0;
    String locationProviders;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        locationMode = Settings.Secure.getInt(reactContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
        return false;
      }
      return locationMode != 0;
    } else {
      locationProviders = Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
      return !TextUtils.isEmpty(locationProviders);
    }
  }


  /*事件发射*/
  public void sendTransMisson(ReactContext reactContext, String eventName, WritableMap params) {
    // Emits to every JavaScript listener registered under eventName, using the context passed in
    // rather than the field.
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  private String buildTransaction(String type) {
    // Appends the current millis to type, so "pay" at 12345 ms gives "pay12345", and null gives
    // just "12345".
    return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
  }

}
