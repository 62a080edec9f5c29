/*
 * Recognises a supported board from a node's model string and carries, per board, the release tag
 * prefixes and case-insensitive regexes that pick its firmware zip out of official or EVO release
 * assets.
 */
package de.evvifen.meshcoresolarota;

import java.util.Locale;
import java.util.regex.Pattern;

enum DeviceProfile {
  SENSECAP_SOLAR("SenseCAP Solar", "SenseCap Solar", "SenseCap_Solar"),
  RAK_4631("RAK 4631", "RAK 4631", "RAK_4631");

  final String displayName;
  final String officialTagPrefix = "repeater-v";
  final Pattern officialAssetPattern;
  final String evoTagPrefix = "nightly-repeater-";
  final Pattern evoAssetPattern;
  private final String modelText;

  DeviceProfile(String displayName, String modelText, String board) {
    this.displayName = displayName;
    this.modelText = modelText.toLowerCase(Locale.ROOT);
    officialAssetPattern = Pattern.compile(
        Pattern.quote(board) + "_repeater-v\\d+\\.\\d+\\.\\d+.*\\.zip", Pattern.CASE_INSENSITIVE);
    evoAssetPattern = Pattern.compile(Pattern.quote(board) + "_repeater-.*\\.zip", Pattern.CASE_INSENSITIVE);
  }

  /** The profile whose board the model names, or null. */
  static DeviceProfile fürModell(String model) {
    String text = model.toLowerCase(Locale.ROOT);
    for (DeviceProfile profile : values()) {
      // The first profile in declaration order whose lowercased model text occurs anywhere in the
      // model wins. A null model throws.
      if (text.contains(profile.modelText)) return profile;
    }
    return null;
  }
}
