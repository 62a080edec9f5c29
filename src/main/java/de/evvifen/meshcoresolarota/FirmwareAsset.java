/*
 * Holds one release asset chosen for flashing: the board and source it was searched for, the
 * version and tag shown to the user, its file name, download URL and byte size, and its change
 * notes.
 */
package de.evvifen.meshcoresolarota;

import java.util.List;

final class FirmwareAsset {
  final DeviceProfile profile;
  final FirmwareSource source;
  final String version;
  final String tag;
  final String name;
  final String downloadUrl;
  final long size;
  final List<String> changeNotes;

  FirmwareAsset(DeviceProfile profile, FirmwareSource source, String version, String tag, String name,
      String downloadUrl, long size, List<String> changeNotes) {
    this.profile = profile;
    this.source = source;
    this.version = version;
    this.tag = tag;
    this.name = name;
    this.downloadUrl = downloadUrl;
    this.size = size;
    this.changeNotes = changeNotes;
  }
}
