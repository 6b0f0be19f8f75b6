/*
 * Tests OpenModul end to end under Robolectric against a local lock service, with simulated locks
 * put in range. Each test first registers a user and waits until its keys are cached. It then
 * calls the module the way JavaScript would and passes scan time by idling the main looper.
 * Results are read from the events the React context emitted and from what the service received.
 * setUp starts a fresh service and turns Bluetooth on. tearDown waits until every successful
 * unlock has been recorded by the service before stopping it.
 */
package com.cydetia.view.bjckxz.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.cydetia.view.bjckxz.Answers;
import com.cydetia.view.bjckxz.Await;
import com.cydetia.view.bjckxz.MainActivity;
import com.evvoro.slocksdk.ble.UnlockTool2;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.Lock;
import stubs.LockService;

@RunWith(RobolectricTestRunner.class)
public class OpenModulTest {

  /**
   * A fresh service per test, started in setUp and stopped only in tearDown.
   */
  private LockService lockService;
  private String apiRoot;
  private Application app;
  private ReactContext reactContext;
  private OpenModul module;

  @Before
  public void setUp() throws Exception {
    lockService = new LockService(Paths.get("stubs/test/lock-service.json"));
    apiRoot = lockService.start(0);
    app = RuntimeEnvironment.getApplication();
    // Bluetooth is on before MainActivity starts and stays on unless a test turns it off.
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    reactContext = Robolectric.buildActivity(MainActivity.class).setup().get().getCurrentReactContext();
    module = (OpenModul) reactContext.getNativeModule("AppUnlockModule");
  }

  @After
  public void tearDown() throws InterruptedException {
    // Each unlock's record is pushed in the background; the service stays up until it arrives.
    Await.until("the unlock records", () -> lockService.records.size() + lockService.history.size() >= events("OpenSuccess").size());
    // Runs only after the wait, which fails the test if a record never arrives within ten seconds.
    lockService.stop();
  }

  /**
   * Reads the SDK's cache file directly; a missing item reads as "".
   */
  private String cached(String item) {
    return app.getSharedPreferences("evvoro-slocksdk", Context.MODE_PRIVATE).getString(item, "");
  }

  /**
   * registerAppWithApiRoot resolves once with null. The keys arrive later on another thread, so
   * the wait ends only when the cache holds Sk100001.
   */
  private void registerAlice() throws InterruptedException {
    Answers answers = new Answers();
    module.registerAppWithApiRoot(apiRoot, "alice", answers);
    assertEquals(Arrays.asList((Object) null), answers);
    Await.until("alice's keys", () -> cached("evvoro-devices").contains("Sk100001"));
  }

  /**
   * Gives the lock the service's key for the same id, so the user's cached key opens it;
   * aLockThatRefusesTheCommand... uses a different key to get a refusal.
   */
  private Lock inRange(String deviceId, int rssi, int batteryLevel) {
    Lock lock = new Lock(deviceId, lockService.keyOf(deviceId), rssi, batteryLevel);
    lock.putInRange(app);
    return lock;
  }

  /**
   * One second past SCAN_TIME, so the scan's delayed finish has run when this returns.
   */
  private void scanTimePasses() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UnlockTool2.SCAN_TIME + 1000));
  }

  /**
   * Returns emitted events of one name in emit order. Tests that make several calls clear
   * getEmittedEvents() in between.
   */
  private List<WritableMap> events(String name) {
    List<WritableMap> events = new ArrayList<>();
    for (Map.Entry<String, Object> event : reactContext.getEmittedEvents()) {
      if (event.getKey().equals(name)) {
        events.add((WritableMap) event.getValue());
      }
    }
    return events;
  }

  /**
   * Fails unless exactly one event of that name was emitted, so a duplicate report fails too.
   */
  private WritableMap onlyEvent(String name) {
    List<WritableMap> events = events(name);
    assertEquals(name + " events", 1, events.size());
    return events.get(0);
  }

  @Test
  public void registerAppLoadsAndCachesTheUsersKeysAndKeepsApiRootForTheShortForm() throws Exception {
    registerAlice();
    Answers answers = new Answers();
    module.registerApp("bob", answers);
    assertEquals(Arrays.asList((Object) null), answers);
    Await.until("bob's keys", () -> cached("evvoro-devices").contains("Slock200001"));
    assertFalse(cached("evvoro-devices").contains("Sk100001"));
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      assertFalse(item.msg, item.msg.contains(lockService.keyOf("Slock200001")));
    }
  }

  @Test
  public void openLockOpensTheStrongestLockThenRecordsItAndReportsItsLowBattery() throws Exception {
    registerAlice();
    Lock frontDoor = inRange("Sk100001", -50, 419);
    Lock garage = inRange("Sk100002", -70, 600);
    module.openLock();
    scanTimePasses();

    String found = onlyEvent("ScanningDevcies").getString("data");
    assertTrue(found, found.contains("\"deviceId\":\"Sk100001\"") && found.contains("\"deviceId\":\"Sk100002\""));
    assertEquals("Sk100001", onlyEvent("OpenSuccess").getString("deviceId"));
    assertEquals(1, frontDoor.getTimesOpened());
    assertEquals(0, garage.getTimesOpened());
    assertEquals("4", onlyEvent("BatteryLow").getString("err"));
    Await.until("the unlock record", () -> lockService.records.contains("alice Sk100001 event 1"));
    Await.until("the battery level", () -> lockService.batteryLevels.contains("Sk100001 419"));
  }

  @Test
  public void batteryLevel420IsNotLow() throws Exception {
    registerAlice();
    inRange("Sk100001", -50, 420);
    module.openSingleLock("Sk100001");
    shadowOf(Looper.getMainLooper()).idle();
    Await.until("the battery level", () -> lockService.batteryLevels.contains("Sk100001 420"));
    assertTrue(events("BatteryLow").isEmpty());
  }

  @Test
  public void openDesignatedDeviceOpensTheLockWithThatKeyNameEvenWhenWeaker() throws Exception {
    registerAlice();
    inRange("Sk100001", -50, 600);
    Lock garage = inRange("Sk100002", -80, 600);
    module.openDesignatedDevice("Garage");
    scanTimePasses();
    assertEquals("Sk100002", onlyEvent("OpenSuccess").getString("deviceId"));
    assertEquals(1, garage.getTimesOpened());
  }

  @Test
  public void openSingleLockOpensThatLockAsSoonAsItIsSeen() throws Exception {
    registerAlice();
    inRange("Sk100001", -50, 600);
    Lock garage = inRange("Sk100002", -80, 600);
    module.openSingleLock("Sk100002");
    shadowOf(Looper.getMainLooper()).idle(); // no scan time passes
    assertEquals("Sk100002", onlyEvent("OpenSuccess").getString("deviceId"));
    assertEquals(1, garage.getTimesOpened());
  }

  @Test
  public void theScanSkipsLocksWithoutUsePermission() throws Exception {
    registerAlice();
    Lock boilerRoom = inRange("Sk100009", -40, 600);
    inRange("Sk100002", -80, 600);
    module.openLock();
    scanTimePasses();
    assertFalse(onlyEvent("ScanningDevcies").getString("data").contains("Sk100009"));
    assertEquals("Sk100002", onlyEvent("OpenSuccess").getString("deviceId"));
    assertEquals(0, boilerRoom.getTimesOpened());
  }

  @Test
  public void eachKeyCheckRefusesItsKeyWithItsError() throws Exception {
    registerAlice();
    String[][] cases = {
        {"Sk100003", "3"}, // frozen
        {"Sk100004", "5"}, // expired
        {"Sk100005", "6"}, // not yet valid
        {"Sk100006", "3"}, // unreadable expiry
        {"Sk100007", "4"}, // bound to another phone
        {"Sk100008", "7"}, // user not certified
    };
    for (String[] keyCase : cases) {
      reactContext.getEmittedEvents().clear();
      Lock lock = inRange(keyCase[0], -50, 600);
      module.openSingleLock(keyCase[0]);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(keyCase[0], keyCase[1], onlyEvent("OpenFail").getString("err"));
      assertEquals(keyCase[0], 0, lock.getTimesOpened());
    }
  }

  @Test
  public void initBindInfoGivesThePhoneThatAKeyIsBoundTo() throws Exception {
    registerAlice();
    Lock lab = inRange("Sk100007", -50, 600);
    module.initBindInfo("imsi-0042", "phone-7f3a");
    module.openSingleLock("Sk100007");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Sk100007", onlyEvent("OpenSuccess").getString("deviceId"));
    assertEquals(1, lab.getTimesOpened());
  }

  @Test
  public void openFailsWithBluetoothOffOrNoLockInRange() throws Exception {
    registerAlice();
    module.openSingleLock("Sk100001");
    scanTimePasses();
    assertEquals("2", onlyEvent("OpenFail").getString("err"));

    reactContext.getEmittedEvents().clear();
    module.openLock();
    scanTimePasses();
    assertEquals("[]", onlyEvent("ScanningDevcies").getString("data"));
    assertEquals("2", onlyEvent("OpenFail").getString("err"));

    reactContext.getEmittedEvents().clear();
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
    module.openLock();
    assertEquals("1", onlyEvent("OpenFail").getString("err"));
  }

  @Test
  public void aLockThatRefusesTheCommandGivesOpenFailWithTheGattStatus() throws Exception {
    registerAlice();
    Lock stranger = new Lock("Sk100002", lockService.keyOf("Sk100001"), -50, 600);
    stranger.putInRange(app);
    module.openSingleLock("Sk100002");
    shadowOf(Looper.getMainLooper()).idle();
    WritableMap fail = onlyEvent("OpenFail");
    assertEquals("Sk100002", fail.getString("deviceId"));
    assertEquals("3", fail.getString("msg")); // GATT_WRITE_NOT_PERMITTED
    assertEquals(0, stranger.getTimesOpened());
    assertTrue(events("OpenSuccess").isEmpty());
  }

  @Test
  public void clearUserKeysRemovesTheCachedKeys() throws Exception {
    registerAlice();
    module.clearUserKeys();
    assertEquals("", cached("evvoro-devices"));
  }

  @Test
  public void isBleGpsReportsBluetoothAndLocation() throws Exception {
    registerAlice();
    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    Answers answers = new Answers();
    module.isBleGps(answers);
    // isBleGps resolves once with a map, so it is the first answer.
    WritableMap answer = (WritableMap) answers.get(0);
    assertTrue(answer.getBoolean("isBle"));
    assertTrue(answer.getBoolean("isGPS"));
  }

  @Test
  public void aRecordThatFailsToReachTheServiceIsCachedAndResentWhenTheNetworkComesBack() throws Exception {
    registerAlice();
    // The port is the digits after apiRoot's last colon.
    int port = Integer.parseInt(apiRoot.substring(apiRoot.lastIndexOf(':') + 1));
    lockService.stop();
    inRange("Sk100002", -50, 600);
    module.openSingleLock("Sk100002");
    shadowOf(Looper.getMainLooper()).idle();
    Await.until("the cached record", () -> cached("unlock-record").contains("event_type:1,device_id:Sk100002,"));
    Thread.sleep(1000); // the cache's immediate resend fails too
    lockService.start(port);

    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    // A disconnected network is the not-connected case, for which UnlockTool2's receiver pushes
    // nothing. The 300 ms sleep gives a wrong push time to show up in history.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    Thread.sleep(300);
    assertTrue(lockService.history.isEmpty());

    // Once connected, pushHistoryRecord sends the cached record to the service's history, and the
    // cache item is then emptied.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    Await.until("the resent history", () -> lockService.history.stream().anyMatch(r -> r.startsWith("alice event_type:1,device_id:Sk100002,")));
    Await.until("the emptied cache", () -> cached("unlock-record").isEmpty());
  }
}
