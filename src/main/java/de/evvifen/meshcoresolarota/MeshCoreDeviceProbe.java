/*
 * Connects over BLE to one device, asks for its model and version, and returns the answer while
 * blocking the calling thread. frageGeräteinfo checks the adapter, permission and power, opens a
 * GATT connection and waits on a latch that ProbeCallback releases with either parsed info or the
 * first error. The callback drives a fixed chain: connect, discover services, enable TX
 * notifications, write their descriptor, then write the query to RX, with the reply arriving as a
 * TX notification. The connection is disconnected and closed in every outcome, timeout included.
 */
package de.evvifen.meshcoresolarota;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class MeshCoreDeviceProbe {
  static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
  private static final UUID RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
  private static final UUID TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
  /**
   * Descriptor on TX that receives the enable-notification value; if the device lacks it, the
   * query is sent straight away.
   */
  private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  /**
   * Written to RX once notifications are set up; parseDeviceInfo decides whether a reply is
   * accepted.
   */
  private static final byte[] CMD_DEVICE_QUERY = {22, 3};

  private MeshCoreDeviceProbe() {}

  @SuppressLint("MissingPermission")
  static MeshCoreDeviceInfo frageGeräteinfo(Context context, String address, long timeoutMs) throws Exception {
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    // Falls back to the default adapter when the system service is unavailable.
    BluetoothAdapter adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      throw new IllegalStateException("Bluetooth wird nicht unterstützt.");
    }
    if (fehltBluetoothConnectBerechtigung(context)) {
      throw new SecurityException("Bluetooth-Verbindungsberechtigung fehlt.");
    }
    if (!adapter.isEnabled()) {
      throw new IllegalStateException("Bluetooth ist ausgeschaltet.");
    }

    BluetoothDevice device = adapter.getRemoteDevice(address);
    ProbeCallback callback = new ProbeCallback();
    BluetoothGatt gatt = verbindeGatt(context, device, callback);
    // Only schreibeDeviceQuery uses this reference; the other callbacks use the gatt passed to
    // them.
    callback.setGatt(gatt);
    try {
      if (!callback.await(timeoutMs)) {
        throw new IllegalStateException("Keine MeshCore-Modellantwort erhalten.");
      }
      if (callback.error != null) {
        // Rethrows the IllegalStateException that ProbeCallback.fail recorded.
        throw callback.error;
      }
      MeshCoreDeviceInfo info = callback.info;
      if (info == null || info.model.isEmpty()) {
        throw new IllegalStateException("MeshCore-Modell konnte nicht gelesen werden.");
      }
      return info;
    } finally {
      // Disconnect comes before close, and each helper swallows runtime exceptions so cleanup
      // cannot replace the result or the original exception.
      trenneGatt(gatt);
      schließeGatt(gatt);
    }
  }

  /**
   * The runtime connect permission exists only from API 31 (S), so older versions always pass.
   */
  private static boolean fehltBluetoothConnectBerechtigung(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED;
  }

  @SuppressLint("MissingPermission")
  private static BluetoothGatt verbindeGatt(
      Context context, BluetoothDevice device, BluetoothGattCallback callback) {
    // autoConnect false makes a direct connection attempt, and the application context avoids
    // tying the connection to the caller's context.
    return device.connectGatt(context.getApplicationContext(), false, callback);
  }

  @SuppressLint("MissingPermission")
  private static void trenneGatt(BluetoothGatt gatt) {
    try {
      gatt.disconnect();
    } catch (RuntimeException ignored) {
    }
  }

  @SuppressLint("MissingPermission")
  private static void schließeGatt(BluetoothGatt gatt) {
    try {
      gatt.close();
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * These wrappers keep the permission lint suppression in one place each, and the callers catch
   * SecurityException.
   */
  @SuppressLint("MissingPermission")
  private static boolean starteServiceSuche(BluetoothGatt gatt) {
    return gatt.discoverServices();
  }

  @SuppressLint("MissingPermission")
  private static boolean aktiviereBenachrichtigung(
      BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    return gatt.setCharacteristicNotification(characteristic, true);
  }

  @SuppressLint("MissingPermission")
  private static boolean schreibeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
    return gatt.writeDescriptor(descriptor);
  }

  @SuppressLint("MissingPermission")
  private static boolean schreibeCharacteristic(
      BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    return gatt.writeCharacteristic(characteristic);
  }

  /**
   * Accepts only replies at least 80 bytes long whose first byte is 13 and whose second byte is at
   * least 3. Anything else returns null, which the callback ignores so it keeps waiting. The model
   * is read from bytes 20 to 59 and the version from bytes 60 to 79.
   */
  private static MeshCoreDeviceInfo parseDeviceInfo(byte[] value) {
    if (value == null || value.length < 80 || (value[0] & 0xff) != 13) {
      return null;
    }
    int firmwareVersion = value[1] & 0xff;
    if (firmwareVersion < 3) {
      return null;
    }
    String model = readString(value, 20, 40);
    String version = readString(value, 60, 20);
    return new MeshCoreDeviceInfo(model, version);
  }

  /**
   * Stops at the first zero byte or the field end, whichever comes first, and trims the result.
   * Example: a 40-byte field starting "ABC\0" yields "ABC".
   */
  private static String readString(byte[] value, int offset, int length) {
    int end = offset;
    int limit = Math.min(value.length, offset + length);
    while (end < limit && value[end] != 0) {
      end++;
    }
    return new String(value, offset, Math.max(0, end - offset), StandardCharsets.UTF_8).trim();
  }

  /**
   * State for one probe: the latch counts down once, on the first parsed reply or the first
   * failure.
   */
  private static final class ProbeCallback extends BluetoothGattCallback {
    private final CountDownLatch latch = new CountDownLatch(1);
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    private MeshCoreDeviceInfo info;
    private Exception error;

    void setGatt(BluetoothGatt gatt) {
      this.gatt = gatt;
    }

    boolean await(long timeoutMs) throws InterruptedException {
      return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // A non-success status fails even when it comes with a disconnect.
      if (status != BluetoothGatt.GATT_SUCCESS) {
        fail("BLE-Verbindung fehlgeschlagen: " + status);
        return;
      }
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        try {
          if (!MeshCoreDeviceProbe.starteServiceSuche(gatt)) {
            fail("BLE-Service-Suche konnte nicht gestartet werden.");
          }
        } catch (SecurityException exception) {
          fail("Bluetooth-Verbindungsberechtigung fehlt.");
        }
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED && info == null) {
        fail("BLE-Verbindung wurde getrennt.");
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        fail("BLE-Services konnten nicht gelesen werden: " + status);
        return;
      }
      BluetoothGattService service = gatt.getService(MeshCoreDeviceProbe.SERVICE_UUID);
      if (service == null) {
        fail("MeshCore-Service wurde nicht gefunden.");
        return;
      }
      // rx is kept for schreibeDeviceQuery, which may run later from onDescriptorWrite.
      rx = service.getCharacteristic(MeshCoreDeviceProbe.RX_UUID);
      BluetoothGattCharacteristic tx = service.getCharacteristic(MeshCoreDeviceProbe.TX_UUID);
      if (rx == null || tx == null) {
        fail("MeshCore RX/TX-Charakteristiken wurden nicht gefunden.");
        return;
      }
      try {
        if (!MeshCoreDeviceProbe.aktiviereBenachrichtigung(gatt, tx)) {
          fail("MeshCore-Benachrichtigungen konnten nicht aktiviert werden.");
          return;
        }
      } catch (SecurityException exception) {
        fail("Bluetooth-Verbindungsberechtigung fehlt.");
        return;
      }
      BluetoothGattDescriptor descriptor = tx.getDescriptor(MeshCoreDeviceProbe.CLIENT_CONFIG_UUID);
      if (descriptor == null) {
        schreibeDeviceQuery();
        return;
      }
      // The value is set on the descriptor object before the write, and onDescriptorWrite
      // continues the chain.
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      try {
        if (!MeshCoreDeviceProbe.schreibeDescriptor(gatt, descriptor)) {
          fail("MeshCore-Benachrichtigungen konnten nicht geschrieben werden.");
        }
      } catch (SecurityException exception) {
        fail("Bluetooth-Verbindungsberechtigung fehlt.");
      }
    }

    @Override
    public void onDescriptorWrite(
        BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        fail("MeshCore-Benachrichtigungen wurden abgelehnt: " + status);
        return;
      }
      schreibeDeviceQuery();
    }

    @Override
    public void onCharacteristicChanged(
        BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      if (!MeshCoreDeviceProbe.TX_UUID.equals(characteristic.getUuid())) {
        return;
      }
      MeshCoreDeviceInfo parsed = MeshCoreDeviceProbe.parseDeviceInfo(characteristic.getValue());
      // Unparseable notifications are ignored rather than failing, so an unrelated message does
      // not end the probe before the timeout.
      if (parsed != null) {
        info = parsed;
        latch.countDown();
      }
    }

    private void schreibeDeviceQuery() {
      if (gatt == null || rx == null) {
        fail("MeshCore-Verbindung ist nicht bereit.");
        return;
      }
      // The default write type requests a write with response.
      rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      rx.setValue(MeshCoreDeviceProbe.CMD_DEVICE_QUERY);
      try {
        if (!MeshCoreDeviceProbe.schreibeCharacteristic(gatt, rx)) {
          fail("MeshCore-Modellabfrage konnte nicht gesendet werden.");
        }
      } catch (SecurityException exception) {
        fail("Bluetooth-Verbindungsberechtigung fehlt.");
      }
    }

    private void fail(String message) {
      // Keeps only the first error and none after a reply, so a later disconnect cannot overwrite
      // a success.
      if (error == null && info == null) {
        error = new IllegalStateException(message);
        latch.countDown();
      }
    }
  }
}
