/*
 * Drives MainActivity end to end under Robolectric. A GitHubStandIn server holds one official and
 * one EVO release on a two-commit history, Bluetooth permissions are granted, the adapter is
 * enabled, and MeshCoreNodeStandIn provides the node the scan finds. Tests click the real buttons
 * and poll with waitFor until background work has posted its result. They then check the texts,
 * buttons, downloaded file and the intent that starts the DFU service.
 */
package de.evvifen.meshcoresolarota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The node is created with this address, and the DFU intent must carry it.
   */
  private static final String ADDRESS = "C0:FF:EE:00:00:01";
  /**
   * Fits SENSECAP_SOLAR's official asset pattern and is also the file name expected in the cache
   * folder.
   */
  private static final String ZIP = "SenseCap_Solar_repeater-v1.12.0-a000002.zip";

  private GitHubStandIn github;
  private BluetoothAdapter adapter;
  private MainActivity activity;
  private byte[] firmware;

  @Before
  public void startApp() throws Exception {
    // Read from the test resources. It serves as both assets' content and is compared byte for
    // byte after the download.
    firmware = getClass().getResourceAsStream("/dfu.zip").readAllBytes();
    github = new GitHubStandIn();
    github.commit("a000001");
    github.commit("a000002", "a000001");
    // v1.12.0 tags a000002, and the EVO nightly names a000002 as its upstream, so both sources
    // report version V1.12.0.
    github.release(GitHubStandIn.OFFICIAL, "repeater-v1.12.0", "a000002").asset(ZIP, firmware).body =
        "## Neu\n- Bessere Reichweite (#101)";
    github.release(GitHubStandIn.EVO, "nightly-repeater-20261201", "e1").asset("SenseCap_Solar_repeater-n.zip", firmware)
        .body = "Upstream: meshcore-dev/MeshCore@a000002\n\nMerged PRs:\n- Solar-Laden (#7)";
    // Granting the scan and connect permissions keeps starteScan from stopping at its permission
    // request.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    // setup() takes the activity through onResume, so dfuListener is already registered.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After
  public void stopGitHub() {
    github.close();
  }

  @Test
  public void screenStartsWithItsControlsInTheAppColours() {
    // Colours come from the app's surface, text_primary and color_primary resources.
    assertEquals(0xFFFAFAF5, ((ColorDrawable) activity.hintergrundFläche.getBackground()).getColor());
    assertEquals(0xFF212121, activity.statusText.getCurrentTextColor());
    assertEquals(0xFF1B5E20, activity.sucheButton.getBackgroundTintList().getDefaultColor());
    assertFalse(activity.firmwareButton.isEnabled());
    assertFalse(activity.evoButton.isChecked());
  }

  @Test
  public void scanListsTheNodeAndPickingItShowsModelVersionAndProfile() {
    pickNode("SenseCap Solar");
    // The device text is info.beschreibung(), here model and version joined by " / ", followed by
    // the profile line.
    assertEquals("SenseCap Solar / v1.11.0\nProfil: SenseCAP Solar", activity.geräteText.getText().toString());
    assertTrue(activity.firmwareButton.isEnabled());
  }

  @Test
  public void unsupportedModelIsReportedAndSearchStaysDisabled() {
    // A model that no profile names keeps the firmware button off.
    pickNode("Heltec V3");
    assertEquals("Modell wird nicht unterstützt: Heltec V3", status());
    assertFalse(activity.firmwareButton.isEnabled());
  }

  @Test
  public void firmwareSearchShowsVersionAndNotesForEachSource() {
    pickNode("SenseCap Solar");
    searchFirmware();
    // Official notes keep the bullet from the release body, without its "- " prefix.
    assertEquals("Version: V1.12.0\nTag: repeater-v1.12.0\nDatei: " + ZIP
        + "\nÄnderungen:\n• Bessere Reichweite (#101)", activity.firmwareText.getText().toString());
    // Switching to EVO changes only the source. The same node and profile are searched again.
    activity.evoButton.performClick();
    searchFirmware();
    // EVO notes come only from the Merged PRs block, and the version follows the upstream commit,
    // not the nightly tag.
    assertEquals("Version: V1.12.0\nTag: nightly-repeater-20261201\nDatei: SenseCap_Solar_repeater-n.zip"
        + "\nÄnderungen:\n• Solar-Laden (#7)", activity.firmwareText.getText().toString());
  }

  @Test
  public void downloadAndFlashStartsTheDfuServiceWhoseErrorReachesTheScreen() throws Exception {
    pickNode("SenseCap Solar");
    searchFirmware();
    activity.flashButton.performClick();
    // Waits until the download has finished and the DFU start has been posted.
    waitFor(() -> status().equals("Update gestartet."));
    // Robolectric records the service start instead of running it, so the test builds and starts
    // the service itself.
    Intent update = shadowOf(activity).getNextStartedService();
    File file = new File(activity.getCacheDir(), "firmware/" + ZIP);
    assertArrayEquals(firmware, Files.readAllBytes(file.toPath()));
    assertEquals(MeshCoreDfuService.class.getName(), update.getComponent().getClassName());
    assertEquals(ADDRESS, update.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    assertEquals(file.getPath(), update.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    // the node has no DFU bootloader
    Robolectric.buildService(MeshCoreDfuService.class, update).create().startCommand(0, 1);
    // The service's error reaches the status line through dfuListener while the activity is
    // resumed.
    waitFor(() -> status().equals("Update-Fehler: DFU CHARACTERISTICS NOT FOUND"));
  }

  private void pickNode(String model) {
    // Creating the node adds its advertisement to the scanner before the scan button is clicked.
    new MeshCoreNodeStandIn(adapter, ADDRESS, "Solar-Knoten", model, "v1.11.0");
    activity.sucheButton.performClick();
    // One node gives exactly one button, labelled with the advertised name rather than the
    // address.
    assertEquals(1, activity.geräteListe.getChildCount());
    assertEquals("Solar-Knoten", ((Button) activity.geräteListe.getChildAt(0)).getText().toString());
    activity.geräteListe.getChildAt(0).performClick();
    // Waits until the background read has replaced the "Lese Knoten" status with a result or an
    // error.
    waitFor(() -> !status().startsWith("Lese Knoten"));
  }

  private void searchFirmware() {
    activity.firmwareButton.performClick();
    // Done only when the flash button turns on, which happens only after a successful search.
    waitFor(() -> activity.flashButton.isEnabled());
  }

  private String status() {
    return activity.statusText.getText().toString();
  }

  /**
   * Polls for up to 20 s. Each pass runs the main-looper tasks that background threads have posted
   * and yields to them. The assertion fails the test on timeout.
   */
  private static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.yield();
    }
  }
}
