/*
 * Starts MainActivity under Robolectric and checks the React context that MainApplication builds.
 * It confirms both native modules are present under their JavaScript names and that channel "1"
 * exists. It also checks that every @ReactMethod can be registered by the bridge.
 */
package com.cydetia.view.bjckxz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.cydetia.view.bjckxz.open.OpenModul;
import com.cydetia.view.bjckxz.push.AliPushModul;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
    // OpenModul is registered as "AppUnlockModule", the name the other tests use to look it up.
    assertTrue(reactContext.getNativeModule("AppUnlockModule") instanceof OpenModul);
    assertTrue(reactContext.getNativeModule("AliPushModul") instanceof AliPushModul);
    assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannel("1"));
  }

  @Test
  public void theBridgeCanRegisterEveryReactMethod() {
    // React Native registers a module's methods by name alone, and passes only these argument types.
    List<Class<?>> bridgeTypes = Arrays.asList(boolean.class, int.class, double.class, float.class, String.class,
        ReadableArray.class, Promise.class);
    // getMethods lists public methods only, inherited ones included. names.add returns false on a
    // repeated name, which fails the test with that name.
    for (Class<?> module : Arrays.asList(OpenModul.class, AliPushModul.class)) {
      Set<String> names = new HashSet<>();
      for (Method method : module.getMethods()) {
        if (method.isAnnotationPresent(ReactMethod.class)) {
          assertTrue("two methods named " + method.getName(), names.add(method.getName()));
          for (Class<?> type : method.getParameterTypes()) {
            // A parameter of any other type fails the test, even a boxed Integer, since only
            // int.class is listed.
            assertTrue(method + " takes " + type, bridgeTypes.contains(type));
          }
        }
      }
    }
  }
}
