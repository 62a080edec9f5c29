/*
 * Checks parts of MeshCoreDeviceProbe under Robolectric. One test covers which frames
 * parseDeviceInfo accepts, calling it through reflection. The other covers the messages
 * frageGeräteinfo throws for a node without the MeshCore service and for Bluetooth switched off.
 */
package de.evvifen.meshcoresolarota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import java.lang.reflect.Method;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeshCoreDeviceProbeTest {
  @Test
  public void onlyDeviceInfoFramesOfProtocolThreeOnAreTaken() throws Exception {
    Method parse = MeshCoreDeviceProbe.class.getDeclaredMethod("parseDeviceInfo", byte[].class);
    parse.setAccessible(true);
    // An 80-byte frame with code 13 and protocol 3 is accepted. The same header in a two-byte
    // frame is refused, so length counts too, and protocol 2 or code 12 is refused as well.
    byte[] frame = new byte[80];
    frame[0] = 13;
    frame[1] = 3;
    assertNotNull(parse.invoke(null, frame));
    assertNull(parse.invoke(null, new byte[] {13, 3}));
    frame[1] = 2;
    assertNull(parse.invoke(null, frame));
    frame[0] = 12;
    frame[1] = 3;
    assertNull(parse.invoke(null, frame));
  }

  @Test
  public void nodeWithoutMeshCoreServiceAndBluetoothOffAreReported() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    String address = "C0:FF:EE:00:00:02";
    // Connecting to this address offers only a service with a random UUID, so the probe finds no
    // MeshCore service.
    shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
      shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
      shadowOf(gatt).notifyConnection(address);
    });
    assertEquals("MeshCore-Service wurde nicht gefunden.", assertThrows(IllegalStateException.class,
        () -> MeshCoreDeviceProbe.frageGeräteinfo(app, address, 2_000)).getMessage());
    // The same call with the adapter switched off fails with the Bluetooth-off message instead.
    shadowOf(adapter).setEnabled(false);
    assertEquals("Bluetooth ist ausgeschaltet.", assertThrows(IllegalStateException.class,
        () -> MeshCoreDeviceProbe.frageGeräteinfo(app, address, 2_000)).getMessage());
  }
}
