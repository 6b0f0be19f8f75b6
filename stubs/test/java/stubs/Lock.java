/*
 * Stand-in for a Bluetooth smart lock (a device), on Robolectric's Bluetooth shadows. Put in range,
 * it advertises its device id with an rssi to every scan. When the phone calls connectGatt it
 * connects and offers service fff0: fff4 reads a fresh random 16-byte token, fff3 takes a command
 * (a command byte, then the last token encrypted with AES under the lock's key: 0x01 opens, 0x02 asks
 * for the battery level), and fff5 reads the battery level as two bytes. A command that is not the
 * last token under its key is refused with GATT_WRITE_NOT_PERMITTED.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Lock {
  private static final UUID SERVICE = uuid("fff0");
  private static final UUID COMMAND = uuid("fff3");
  private static final UUID TOKEN = uuid("fff4");
  private static final UUID BATTERY = uuid("fff5");

  private final String deviceId;
  private final byte[] key;
  private final int rssi;
  private final int batteryLevel;
  private byte[] token;
  private int timesOpened;

  /** keyHex is the lock's own key, 32 hex digits; batteryLevel is what fff5 reads. */
  public Lock(String deviceId, String keyHex, int rssi, int batteryLevel) {
    this.deviceId = deviceId;
    this.key = new byte[16];
    for (int i = 0; i < 16; i++) {
      key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
    }
    this.rssi = rssi;
    this.batteryLevel = batteryLevel;
  }

  /** From now on every scan of the phone's (enabled) Bluetooth sees this lock. */
  public void putInRange(Context context) {
    BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    int hash = deviceId.hashCode();
    BluetoothDevice device = adapter.getRemoteDevice(String.format("02:%02X:%02X:%02X:%02X:00",
        (hash >> 24) & 0xff, (hash >> 16) & 0xff, (hash >> 8) & 0xff, hash & 0xff));
    ShadowBluetoothDevice shadowDevice = shadowOf(device);
    shadowDevice.setName(deviceId);
    shadowDevice.setGattConnectionInterceptor(this::connect);
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
  }

  public int getTimesOpened() {
    return timesOpened;
  }

  private void connect(BluetoothGatt gatt) {
    ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
    BluetoothGattCallback phone = shadowGatt.getGattCallback();
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    for (UUID readable : new UUID[] {TOKEN, BATTERY}) {
      BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(readable,
          BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
      characteristic.setValue(new byte[0]); // the shadow answers reads of a characteristic with a value
      service.addCharacteristic(characteristic);
    }
    shadowGatt.addDiscoverableService(service);
    // The lock's side of the link, between the shadow's GATT calls and the phone's callback.
    shadowGatt.setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        phone.onServicesDiscovered(gatt, status);
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (characteristic.getUuid().equals(TOKEN)) {
          token = new byte[16];
          new SecureRandom().nextBytes(token);
          characteristic.setValue(token.clone());
        } else {
          characteristic.setValue(new byte[] {(byte) (batteryLevel >> 8), (byte) batteryLevel});
        }
        phone.onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        phone.onCharacteristicWrite(gatt, characteristic,
            accept(characteristic.getValue()) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
      }
    });
    // The link comes up after connectGatt has returned, as it does on a phone.
    new Handler(Looper.getMainLooper()).post(
        () -> phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
  }

  private boolean accept(byte[] command) {
    byte[] expected = token;
    token = null;
    boolean accepted = expected != null && command != null && command.length == 17
        && (command[0] == 0x01 || command[0] == 0x02) && Arrays.equals(decrypt(command), expected);
    if (!accepted) {
      System.out.println("lock " + deviceId + ": command refused");
    } else if (command[0] == 0x01) {
      timesOpened++;
      System.out.println("lock " + deviceId + ": opened");
    }
    return accepted;
  }

  private byte[] decrypt(byte[] command) {
    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
      return cipher.doFinal(command, 1, 16);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static UUID uuid(String shortId) {
    return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
  }
}
