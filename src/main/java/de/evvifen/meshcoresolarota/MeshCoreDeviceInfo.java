/*
 * Holds a device's trimmed model and version, with null turned into empty, and formats them for
 * display.
 */
package de.evvifen.meshcoresolarota;

final class MeshCoreDeviceInfo {
  final String model;
  final String version;

  MeshCoreDeviceInfo(String model, String version) {
    this.model = model == null ? "" : model.trim();
    this.version = version == null ? "" : version.trim();
  }

  /**
   * Gives "model / version" when both are set, otherwise whichever one is set, otherwise a generic
   * name.
   */
  String beschreibung() {
    if (!model.isEmpty() && !version.isEmpty()) {
      return model + " / " + version;
    }
    if (!model.isEmpty()) {
      return model;
    }
    if (!version.isEmpty()) {
      return version;
    }
    return "MeshCore-Gerät";
  }
}
