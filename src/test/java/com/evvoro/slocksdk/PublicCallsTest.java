/*
 * Runs the SDK's UnlockTool2 and DataStore2 under Robolectric against a LockService. Each test
 * gets a fresh service on a free loopback port, loaded from stubs/test/lock-service.json and
 * stopped after the test. Outcomes are checked through what the service kept (issued tokens and
 * records), through the SDK's shared-preferences cache, and through callbacks. Results that come
 * later are awaited by polling with Await.until or by a latch. Bluetooth steps that the lock posts
 * to the main looper run only when the test idles that looper.
 */
package com.evvoro.slocksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.cydetia.view.bjckxz.Await;
import com.evvoro.slocksdk.ble.UnlockTool2;
import com.evvoro.slocksdk.ble.UnlockToolCallback;
import com.evvoro.slocksdk.dal.DataStore2;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Lock;
import stubs.LockService;

/** The SDK's own public calls, which the app's module doesn't make. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

  private LockService lockService;
  private String apiRoot;
  private Application app;

  @Before
  public void setUp() throws Exception {
    lockService = new LockService(Paths.get("stubs/test/lock-service.json"));
    // Port 0 lets the server pick any free port, so apiRoot differs from run to run and has to be
    // passed to every SDK call.
    apiRoot = lockService.start(0);
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    lockService.stop();
  }

  @Test
  public void appModeReplacesAStaleTokenThenUsesTheV2Routes() throws Exception {
    // The cache is seeded with a token the service never issued, since the service only issues
    // random UUIDs. The v2 routes answer "invalid token" until a new token replaces it.
    SharedPreferences cache = app.getSharedPreferences("evvoro-slocksdk", Context.MODE_PRIVATE);
    cache.edit().putString("evvoro-APP_TOKEN", "stale-token").commit();
    List<String> outcomes = new CopyOnWriteArrayList<>();
    // Records the name of each callback method invoked, in call order, so the outcome can be
    // checked without writing out every method of the interface.
    UnlockToolCallback callback = (UnlockToolCallback) Proxy.newProxyInstance(UnlockToolCallback.class.getClassLoader(),
        new Class<?>[] {UnlockToolCallback.class}, (proxy, method, args) -> {
          outcomes.add(method.getName());
          return null;
        });
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    // The lock is built with the key the service holds for Sk100002, so only a command encrypted
    // under that key passes its check. It advertises an rssi of -50, and 600 is what its battery
    // characteristic reads.
    new Lock("Sk100002", lockService.keyOf("Sk100002"), -50, 600).putInRange(app);

    UnlockTool2 unlockTool = new UnlockTool2(app, callback);
    unlockTool.registerApp(apiRoot, "makerhub-app", "9c1e55d2", "alice");
    Await.until("alice's keys", () -> cache.getString("evvoro-devices", "").contains("Sk100002"));
    // The stored token must be one that the service issued, which shows that the stale one was
    // replaced and not kept.
    assertTrue(lockService.issuedTokens.contains(cache.getString("evvoro-APP_TOKEN", "")));

    unlockTool.unlockTheDevice("Sk100002");
    // The lock posts its connection to the main looper, so nothing after connectGatt happens until
    // the looper is idled here.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(outcomes.toString(), outcomes.contains("unlockDoneSucceeded"));
    // The service keeps each record as user, device id, then "event" and the event type, so this
    // expects event type 1 from the unlock.
    Await.until("the unlock record", () -> lockService.records.contains("alice Sk100002 event 1"));
  }

  @Test
  public void appModeAsksForNoFurtherTokenWhenTheFetchFailsWithANewOne() throws Exception {
    new DataStore2(app, apiRoot, "makerhub-app", "9c1e55d2", "nobody").initData();
    // Once two tokens exist, a further second of quiet must bring no third; any more get_token
    // calls would raise the count above 2.
    Await.until("two tokens", () -> lockService.issuedTokens.size() >= 2);
    Thread.sleep(1000);
    assertEquals(2, lockService.issuedTokens.size());
  }

  @Test
  public void initDataReloadsTheKeysThenCallsBack() throws Exception {
    // Built with an empty app id and secret for user id alice. The callback must run within 10
    // seconds, and after it the key for Sk100002 must be found.
    DataStore2 dataStore = new DataStore2(app, apiRoot, "", "", "alice");
    CountDownLatch calledBack = new CountDownLatch(1);
    dataStore.initData(() -> {
      calledBack.countDown();
      return kotlin.Unit.INSTANCE;
    });
    assertTrue(calledBack.await(10, TimeUnit.SECONDS));
    assertNotNull(dataStore.findByDeviceId("Sk100002"));
  }
}
