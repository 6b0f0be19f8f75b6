package com.evvoro.slocksdk.dal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cydetia.view.bjckxz.Await;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LockService;

@RunWith(RobolectricTestRunner.class)
public class DataStore2Test {

  private LockService lockService;
  private String apiRoot;
  private Application app;

  @Before
  public void setUp() throws Exception {
    lockService = new LockService(Paths.get("stubs/test/lock-service.json"));
    apiRoot = lockService.start(0);
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    lockService.stop();
  }

  @Test
  public void appModeReplacesAStaleTokenThenUsesTheV2Routes() throws Exception {
    SharedPreferences cache = app.getSharedPreferences("evvoro-slocksdk", Context.MODE_PRIVATE);
    cache.edit().putString("evvoro-APP_TOKEN", "stale-token").commit();
    DataStore2 dataStore = new DataStore2(app, apiRoot, "makerhub-app", "9c1e55d2", "alice");
    dataStore.initData();
    Await.until("alice's keys", () -> dataStore.findByDeviceId("Sk100001") != null);
    assertTrue(lockService.issuedTokens.contains(cache.getString("evvoro-APP_TOKEN", "")));

    dataStore.pushRecord("Sk100001", 1, 0.0);
    Await.until("the unlock record", () -> lockService.records.contains("alice Sk100001 event 1"));
  }

  @Test
  public void initDataReloadsTheKeysThenCallsBack() throws Exception {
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
