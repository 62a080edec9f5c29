// Stand-in for a MeshCore radio node on Robolectric's Bluetooth shadows: it advertises the MeshCore
// service, offers its RX and TX characteristics and answers the device query on RX with a device-info
// frame on TX, from the model and version that the run gives it. It has no DFU bootloader.
package de.evvifen.meshcoresolarota;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

final class MeshCoreNodeStandIn {
  private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
  private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
  private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final byte[] DEVICE_QUERY = {22, 3};

  private final byte[] deviceInfo = new byte[80];

  /** Switches the node on; the adapter must be enabled. */
  MeshCoreNodeStandIn(BluetoothAdapter adapter, String address, String name, String model, String version) {
    ByteBuffer.wrap(deviceInfo).put(0, (byte) 13).put(1, (byte) 3) // code, protocol version
        .put(20, model.getBytes(StandardCharsets.UTF_8)).put(60, version.getBytes(StandardCharsets.UTF_8));
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setGattConnectionInterceptor(this::connected);
    // Advertising data: the 128-bit service UUIDs (type 7), then the name (type 9).
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    ByteBuffer advertisement = ByteBuffer.allocate(20 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN)
        .put((byte) 17).put((byte) 7)
        .putLong(MeshCoreDeviceProbe.SERVICE_UUID.getLeastSignificantBits())
        .putLong(MeshCoreDeviceProbe.SERVICE_UUID.getMostSignificantBits())
        .put((byte) (nameBytes.length + 1)).put((byte) 9).put(nameBytes);
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
        new ScanResult(device, ScanRecord.parseFromBytes(advertisement.array()), -60, 0));
  }

  private void connected(BluetoothGatt gatt) {
    ShadowBluetoothGatt link = shadowOf(gatt);
    BluetoothGattService service =
        new BluetoothGattService(MeshCoreDeviceProbe.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(
        RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(
        TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(rx);
    service.addCharacteristic(tx);
    link.addDiscoverableService(service);
    link.allowCharacteristicNotification(tx);
    // The link comes up after connectGatt has returned; Robolectric's GATT runs the app's discovery
    // and writes within that event, then the node answers a device query on RX.
    new Thread(() -> {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        return;
      }
      link.notifyConnection(gatt.getDevice().getAddress());
      if (Arrays.equals(rx.getValue(), DEVICE_QUERY)) {
        tx.setValue(deviceInfo);
        link.getGattCallback().onCharacteristicChanged(gatt, tx);
      }
    }).start();
  }
}
