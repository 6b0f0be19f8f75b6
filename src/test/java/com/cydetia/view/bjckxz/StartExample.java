/*
 * Runs the whole app against a local lock service and one lock in range, printing what the modules
 * report instead of asserting it. The order of steps matters. Registering waits until the user's
 * keys are cached, because a scan without keys finds nothing. openLock is then driven by idling
 * the main looper past the scan time. The service is stopped only after it has received the
 * battery level, which arrives on another thread.
 */
package com.cydetia.view.bjckxz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.cydetia.view.bjckxz.open.OpenModul;
import com.cydetia.view.bjckxz.push.AliPushModul;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Lock;
import stubs.LockService;

/**
 * The app's start, with the hosts' part done here: Robolectric runs Android, which starts
 * MainApplication and MainActivity; then the modules are called as the JavaScript would call them.
 * Each event and each promise's value is printed as it comes. Run it with
 * {@code mvn -q test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void start() throws Exception {
    LockService lockService = new LockService(Paths.get("stubs/test/lock-service.json"));
    // Returns the root address that the module is registered with below.
    String apiRoot = lockService.start(0);
    Application app = RuntimeEnvironment.getApplication();
    // The phone: Bluetooth and location on, and the front door's lock in range.
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    // The arguments are the device id, that lock's key from the service, the RSSI and the battery
    // level, in the same order OpenModulTest's inRange passes them.
    new Lock("Sk100001", lockService.keyOf("Sk100001"), -58, 405).putInRange(app);

    ReactContext reactContext = Robolectric.buildActivity(MainActivity.class).setup().get().getCurrentReactContext();
    OpenModul appUnlockModule = (OpenModul) reactContext.getNativeModule("AppUnlockModule");
    AliPushModul aliPushModul = (AliPushModul) reactContext.getNativeModule("AliPushModul");
    // Prints each outcome as it arrives instead of collecting it, so the run's output shows the
    // order of events.
    Promise print = new Promise() {
      @Override
      public void resolve(Object value) {
        System.out.println("promise " + value);
      }

      @Override
      public void reject(String code, String message) {
        System.out.println("promise rejected " + code + ": " + message);
      }
    };

    appUnlockModule.registerAppWithApiRoot(apiRoot, "alice", print);
    // Waits on the SDK's cache file itself. Calling openLock before this would scan with no keys
    // and end in a timeout.
    Await.until("alice's keys", () -> app.getSharedPreferences("evvoro-slocksdk", Context.MODE_PRIVATE)
        .getString("evvoro-devices", "").contains("Sk100001"));
    appUnlockModule.isBleGps(print);
    appUnlockModule.openLock();
    // Six seconds is past SCAN_TIME (5000 ms), so the scan's delayed finish runs and the lock is
    // chosen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the scan, then the unlock
    aliPushModul.bindAccount("alice", print);
    // The level reaches the service from another thread, and stopping the service earlier could
    // lose it.
    Await.until("the battery level", () -> !lockService.batteryLevels.isEmpty());
    lockService.stop();
  }
}
