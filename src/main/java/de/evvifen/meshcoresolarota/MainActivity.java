/*
 * Walks the user through an over-the-air update as one screen, in order. A BLE scan filtered on
 * the MeshCore service lists nodes. Picking a node reads its device info and maps its model to a
 * DeviceProfile. A firmware search then finds the newest asset from the chosen source, and the
 * last button downloads it and starts Nordic DFU on the node. Each later step's button is enabled
 * only when the step before it succeeds, and the fields adresse, profil and firmware carry results
 * between steps. Blocking work runs on one background thread, and its results come back to the
 * main thread through handler.
 */
package de.evvifen.meshcoresolarota;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class MainActivity extends Activity {
  /**
   * After 20 s, scanEnde stops the scan by itself.
   */
  private static final long SCAN_DAUER_MS = 20_000;
  /**
   * Passed to MeshCoreDeviceProbe.frageGeräteinfo as its time limit for reading a node.
   */
  private static final long GERÄTEINFO_TIMEOUT_MS = 15_000;

  /**
   * Called by imHintergrund with the background result, always through handler on the main thread.
   */
  private interface Ergebnis<T> {
    void zeige(T ergebnis);
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * With one thread, a new read, search or download queues behind the running one instead of
   * running beside it. It is shut down in onDestroy.
   */
  private final ExecutorService hintergrund = Executors.newSingleThreadExecutor();
  /**
   * Set.add fails for an address already listed, so repeated advertisements of one node add no
   * second button. scanEnde also reads this set to tell whether anything was found.
   */
  private final Set<String> gefundeneAdressen = new HashSet<>();
  /**
   * Posted with a delay when a scan starts and removed by stoppeScan, so it fires only if the scan
   * is still running after SCAN_DAUER_MS.
   */
  private final Runnable scanEnde = () -> {
    stoppeScan();
    zeigeStatus(gefundeneAdressen.isEmpty() ? "Kein MeshCore-Knoten gefunden." : "Suche beendet.");
  };
  private final GitHubReleaseClient client = new GitHubReleaseClient();
  /**
   * Non-null only while a scan runs. stoppeScan stops it through this reference and then clears
   * it.
   */
  private BluetoothLeScanner scanner;
  /**
   * Results of the node, profile and firmware steps. Each button handler reads the value left by
   * the step before it.
   */
  private String adresse;
  private DeviceProfile profil;
  private FirmwareAsset firmware;

  /**
   * Package-visible. MainActivityTest reads and clicks these views directly.
   */
  ScrollView hintergrundFläche;
  TextView statusText;
  TextView geräteText;
  TextView firmwareText;
  LinearLayout geräteListe;
  Button sucheButton;
  Button firmwareButton;
  Button flashButton;
  RadioButton evoButton;
  ProgressBar fortschritt;

  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      BluetoothDevice gerät = result.getDevice();
      if (!gefundeneAdressen.add(gerät.getAddress())) return;
      ScanRecord record = result.getScanRecord();
      String name = record != null ? record.getDeviceName() : null;
      // When the advertisement has no name, or an empty one, the button is labelled with the MAC
      // address instead.
      knopf(geräteListe, name != null && !name.isEmpty() ? name : gerät.getAddress(),
          v -> wähleKnoten(gerät.getAddress()));
    }
  };

  /**
   * Registered in onResume and unregistered in onPause, so DFU progress reaches the screen only
   * while the activity is resumed.
   */
  private final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {
    @Override
    public void onDeviceConnecting(String deviceAddress) {
      zeigeStatus("Update: verbinde …");
    }

    @Override
    public void onProgressChanged(
        String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
      // The bar keeps ProgressBar's default maximum of 100, so percent maps onto it directly.
      fortschritt.setProgress(percent);
      zeigeStatus("Update: " + percent + " %");
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
      zeigeStatus("Update abgeschlossen.");
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
      zeigeStatus("Update abgebrochen.");
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
      zeigeStatus("Update-Fehler: " + message);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout spalte = new LinearLayout(this);
    spalte.setOrientation(LinearLayout.VERTICAL);
    spalte.setPadding(40, 40, 40, 40);
    statusText = text(spalte, new TextView(this), "Bereit.");
    sucheButton = knopf(spalte, "Knoten suchen", v -> starteScan());
    geräteListe = new LinearLayout(this);
    geräteListe.setOrientation(LinearLayout.VERTICAL);
    spalte.addView(geräteListe);
    geräteText = text(spalte, new TextView(this), "Kein Knoten gewählt.");
    RadioGroup quellen = new RadioGroup(this);
    // Official starts checked. sucheFirmware reads only evoButton, so any state in which EVO is
    // unchecked means OFFICIAL.
    text(quellen, new RadioButton(this), "Offizielle Releases").setChecked(true);
    evoButton = text(quellen, new RadioButton(this), "EVO Nightlies");
    spalte.addView(quellen);
    firmwareButton = knopf(spalte, "Firmware suchen", v -> sucheFirmware());
    firmwareText = text(spalte, new TextView(this), "");
    flashButton = knopf(spalte, "Herunterladen und flashen", v -> ladeUndFlashe());
    // the theme colours the radio buttons and the progress bar with color_accent
    fortschritt = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    spalte.addView(fortschritt);
    // Both later steps stay disabled until a node, and then a firmware, has been found.
    firmwareButton.setEnabled(false);
    flashButton.setEnabled(false);
    hintergrundFläche = new ScrollView(this);
    hintergrundFläche.setBackgroundColor(getColor(R.color.surface));
    hintergrundFläche.addView(spalte);
    setContentView(hintergrundFläche);
  }

  @Override
  protected void onResume() {
    super.onResume();
    DfuServiceListenerHelper.registerProgressListener(this, dfuListener);
  }

  @Override
  protected void onPause() {
    DfuServiceListenerHelper.unregisterProgressListener(this, dfuListener);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    stoppeScan();
    // shutdownNow interrupts a running background task and drops queued ones.
    hintergrund.shutdownNow();
    super.onDestroy();
  }

  @SuppressLint("MissingPermission")
  private void starteScan() {
    BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
    // Without a Bluetooth service or adapter, the scan reports this and returns.
    if (adapter == null) {
      zeigeStatus("Bluetooth wird nicht unterstützt.");
      return;
    }
    // Android 12 (S) and later need the scan and connect permissions. Older releases need fine
    // location for BLE scans.
    String[] nötig = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
        : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    for (String berechtigung : nötig) {
      if (checkSelfPermission(berechtigung) != PackageManager.PERMISSION_GRANTED) {
        // Asks for all needed permissions at once and returns without scanning. No result callback
        // restarts the scan, so the status asks the user to search again.
        requestPermissions(nötig, 1);
        zeigeStatus("Bitte Bluetooth-Berechtigungen erteilen und erneut suchen.");
        return;
      }
    }
    if (!adapter.isEnabled()) {
      zeigeStatus("Bluetooth ist ausgeschaltet.");
      return;
    }
    // Ends a previous scan and its pending timeout, and clears its results, so the new list starts
    // empty.
    stoppeScan();
    gefundeneAdressen.clear();
    geräteListe.removeAllViews();
    zeigeStatus("Suche MeshCore-Knoten …");
    scanner = adapter.getBluetoothLeScanner();
    // Only advertisements carrying the MeshCore service UUID are reported.
    ScanFilter filter = new ScanFilter.Builder()
        .setServiceUuid(new ParcelUuid(MeshCoreDeviceProbe.SERVICE_UUID))
        .build();
    // The timeout is armed before startScan. Picking a node or starting a new scan removes it
    // again through stoppeScan.
    handler.postDelayed(scanEnde, SCAN_DAUER_MS);
    scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
  }

  @SuppressLint("MissingPermission")
  private void stoppeScan() {
    // The pending timeout is cancelled even when no scanner is set, so stoppeScan can be called
    // when no scan runs.
    handler.removeCallbacks(scanEnde);
    if (scanner != null) {
      scanner.stopScan(scanCallback);
      scanner = null;
    }
  }

  /**
   * Disables both later buttons while the node is read, so firmware found for a previous node
   * cannot be flashed to this one.
   */
  private void wähleKnoten(String gewählt) {
    stoppeScan();
    adresse = gewählt;
    firmwareButton.setEnabled(false);
    flashButton.setEnabled(false);
    zeigeStatus("Lese Knoten " + gewählt + " …");
    imHintergrund(() -> MeshCoreDeviceProbe.frageGeräteinfo(this, gewählt, GERÄTEINFO_TIMEOUT_MS), info -> {
      // An unsupported model such as "Heltec V3" gives null here and leaves the firmware button
      // off.
      profil = DeviceProfile.fürModell(info.model);
      if (profil == null) {
        geräteText.setText(info.beschreibung());
        zeigeStatus("Modell wird nicht unterstützt: " + info.model);
        return;
      }
      geräteText.setText(info.beschreibung() + "\nProfil: " + profil.displayName);
      firmwareButton.setEnabled(true);
      zeigeStatus("Knoten gelesen.");
    });
  }

  private void sucheFirmware() {
    // Profile and source are captured on the main thread before the background search. Changing
    // the radio buttons afterwards does not affect a running search.
    DeviceProfile gesucht = profil;
    FirmwareSource quelle = evoButton.isChecked() ? FirmwareSource.EVO : FirmwareSource.OFFICIAL;
    flashButton.setEnabled(false);
    zeigeStatus("Suche Firmware …");
    // On failure imHintergrund only shows the exception message. The flash button stays disabled,
    // and firmware keeps its previous value.
    imHintergrund(() -> client.findLatestFirmware(gesucht, quelle), asset -> {
      firmware = asset;
      StringBuilder text = new StringBuilder("Version: " + asset.version + "\nTag: " + asset.tag
          + "\nDatei: " + asset.name + "\nÄnderungen:");
      // Each note becomes a bullet line. An empty list gives one placeholder line instead.
      if (asset.changeNotes.isEmpty()) text.append("\nKeine Änderungshinweise.");
      for (String note : asset.changeNotes) text.append("\n• ").append(note);
      firmwareText.setText(text);
      flashButton.setEnabled(true);
      zeigeStatus("Firmware gefunden.");
    });
  }

  private void ladeUndFlashe() {
    // The asset and address are copied at the moment of the tap, and the background download and
    // flash use these copies.
    FirmwareAsset asset = firmware;
    String ziel = adresse;
    File cache = new File(getCacheDir(), "firmware");
    zeigeStatus("Lade " + asset.name + " …");
    imHintergrund(
        () -> client.download(asset, cache, (geladen, gesamt) ->
            handler.post(() -> fortschritt.setProgress(gesamt > 0 ? (int) (geladen * 100 / gesamt) : 0))),
        datei -> {
          // From Android 8 (O) on, the DFU service's notification needs a channel created before
          // the service starts.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DfuServiceInitiator.createDfuNotificationChannel(this);
          // Starts MeshCoreDfuService with the node address and the downloaded zip. From here on,
          // progress arrives only through dfuListener.
          new DfuServiceInitiator(ziel).setZip(datei.getPath()).start(this, MeshCoreDfuService.class);
          zeigeStatus("Update gestartet.");
        });
  }

  /**
   * Runs arbeit on the background thread. On success it posts the result to danach on the main
   * thread; if an Exception is thrown, it posts the message to the status line instead, and danach
   * is not called.
   */
  private <T> void imHintergrund(Callable<T> arbeit, Ergebnis<T> danach) {
    hintergrund.execute(() -> {
      try {
        T ergebnis = arbeit.call();
        handler.post(() -> danach.zeige(ergebnis));
      } catch (Exception fehler) {
        handler.post(() -> zeigeStatus("Fehler: " + fehler.getMessage()));
      }
    });
  }

  private void zeigeStatus(String text) {
    statusText.setText(text);
  }

  /**
   * Sets the text and the primary text colour, adds the view to ziel and returns it with its own
   * type, so callers keep RadioButton or Button references.
   */
  private <V extends TextView> V text(ViewGroup ziel, V ansicht, String inhalt) {
    ansicht.setText(inhalt);
    ansicht.setTextColor(getColor(R.color.text_primary));
    ziel.addView(ansicht);
    return ansicht;
  }

  private Button knopf(ViewGroup ziel, String beschriftung, View.OnClickListener aktion) {
    Button knopf = text(ziel, new Button(this), beschriftung);
    knopf.setTextColor(Color.WHITE);
    // The first state set matches a disabled button and gives dark grey. The empty set matches
    // every other state and gives color_primary.
    knopf.setBackgroundTintList(new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}},
        new int[] {Color.DKGRAY, getColor(R.color.color_primary)}));
    knopf.setOnClickListener(aktion);
    return knopf;
  }
}
