/*
 * Finds the newest firmware asset for a device profile among GitHub releases and downloads it into
 * a cache directory. findLatestFirmware picks the official or the EVO release list, and both scans
 * walk releases in API order, skip drafts and tags without the profile's prefix, and hand each
 * release to findAssetInRelease. That method returns the first asset whose name fully matches the
 * profile pattern, together with a version label and up to eight change notes. EVO labels need
 * extra requests, because the upstream commit named in the release body is compared against
 * official tags. All HTTP goes through openConnection, so timeouts and headers are shared.
 */
package de.evvifen.meshcoresolarota;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GitHubReleaseClient {
  interface ProgressCallback {
    void onProgress(long downloaded, long total);
  }

  // a run may point this at another server
  private final String apiBase = System.getProperty("meshcore.github.api", "https://api.github.com");
  private final String OFFICIAL_RELEASES_URL =
      apiBase + "/repos/meshcore-dev/MeshCore/releases?per_page=30";
  private final String EVO_RELEASES_URL =
      apiBase + "/repos/example-maintainer/meshcore-nightly/releases?per_page=30";
  /**
   * Format string with two %s slots, filled by isAncestorOf with the official tag first and the
   * commit second, so the comparison runs from the tag towards the commit.
   */
  private final String COMPARE_URL =
      apiBase + "/repos/meshcore-dev/MeshCore/compare/%s...%s";
  private static final String USER_AGENT = "MeshcoreBLEUpdater/1.4.0";
  private static final int CONNECT_TIMEOUT_MS = 15_000;
  private static final int READ_TIMEOUT_MS = 30_000;
  /**
   * Captures a 7 to 40 digit hex commit id after the Upstream marker in an EVO release body; only
   * the first match is used.
   */
  private static final Pattern UPSTREAM_COMMIT =
      Pattern.compile("Upstream:\\s*meshcore-dev/MeshCore@([0-9a-fA-F]{7,40})");
  /**
   * Finds the first v-prefixed three-part version anywhere in a tag, in either case;
   * versionFromText turns "repeater-v1.7.2" into "V1.7.2".
   */
  private static final Pattern SEMVER = Pattern.compile("v\\d+\\.\\d+\\.\\d+", Pattern.CASE_INSENSITIVE);
  /**
   * The eight digits captured here become the EVO label verbatim when no official ancestor is
   * found.
   */
  private static final Pattern NIGHTLY_DATE = Pattern.compile("nightly-repeater-(\\d{8})");

  /**
   * Any source other than EVO, including null, goes to the official search.
   */
  FirmwareAsset findLatestFirmware(DeviceProfile profile, FirmwareSource source) throws IOException, JSONException {
    if (source == FirmwareSource.EVO) return findLatestEvo(profile);
    return findLatestOfficial(profile);
  }

  /**
   * Returns the cached file without any request when its length equals a positive asset size,
   * reporting full progress once. Otherwise it streams into a ".part" file and renames that over
   * the destination only after the whole body was read, so a broken transfer stays under the
   * ".part" name.
   */
  File download(FirmwareAsset asset, File cacheDirectory, ProgressCallback progress) throws IOException {
    if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
      throw new IOException("Firmware-Cache konnte nicht angelegt werden: " + cacheDirectory);
    }
    // The name comes from release JSON and becomes a file name inside the cache directory, so
    // separators are refused.
    if (asset.name.contains("/") || asset.name.contains("\\")) {
      throw new IOException("Ungültiger Dateiname aus GitHub-Release: " + asset.name);
    }
    File destination = new File(cacheDirectory, asset.name);
    // An unknown size (-1 from findAssetInRelease) or 0 disables reuse, so such assets are fetched
    // every time.
    if (destination.isFile() && asset.size > 0 && destination.length() == asset.size) {
      progress.onProgress(asset.size, asset.size);
      return destination;
    }
    File temporary = new File(cacheDirectory, asset.name + ".part");
    HttpURLConnection connection = openConnection(asset.downloadUrl);
    int status = connection.getResponseCode();
    if (status < 200 || status >= 300) {
      connection.disconnect();
      throw new IOException("Firmware-Download fehlgeschlagen: HTTP " + status);
    }
    // getContentLength gives -1 without a length header; the asset size is then used, which can
    // itself be -1, so callbacks must accept a non-positive total.
    long total = connection.getContentLength();
    if (total <= 0) total = asset.size;
    long downloaded = 0;
    byte[] buffer = new byte[65_536];
    try (InputStream input = new BufferedInputStream(connection.getInputStream());
         BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(temporary))) {
      int count;
      while ((count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
        downloaded += count;
        // Called once per read, with at most 64 KiB added each time.
        progress.onProgress(downloaded, total);
      }
    } finally {
      connection.disconnect();
    }
    // renameTo's behaviour with an existing target depends on the platform, so the old file is
    // removed first; between these two steps no destination file exists.
    if (destination.exists() && !destination.delete()) {
      throw new IOException("Alte Firmware-Datei konnte nicht ersetzt werden: " + destination);
    }
    if (!temporary.renameTo(destination)) {
      throw new IOException("Firmware-Datei konnte nicht abgeschlossen werden: " + destination);
    }
    return destination;
  }

  /**
   * Scans only the 30 releases of one API page. Example: [prerelease A, stable B] returns B;
   * [prerelease A, prerelease C] returns A. A release counts only if its tag has the profile
   * prefix and it holds an asset matching the official pattern.
   */
  private FirmwareAsset findLatestOfficial(DeviceProfile profile) throws IOException, JSONException {
    JSONArray releases = new JSONArray(readText(OFFICIAL_RELEASES_URL));
    FirmwareAsset prerelease = null;
    for (int releaseIndex = 0; releaseIndex < releases.length(); releaseIndex++) {
      JSONObject release = releases.getJSONObject(releaseIndex);
      if (release.optBoolean("draft")) continue;
      String tag = release.optString("tag_name", "");
      if (!tag.startsWith(profile.officialTagPrefix)) continue;
      FirmwareAsset asset = findAssetInRelease(
          release, profile, FirmwareSource.OFFICIAL, versionFromText(tag), profile.officialAssetPattern);
      if (asset == null) continue;
      // The first matching non-prerelease wins; otherwise fall back to the first prerelease.
      if (!release.optBoolean("prerelease")) return asset;
      if (prerelease == null) prerelease = asset;
    }
    if (prerelease != null) return prerelease;
    throw new IOException("Keine offizielle Firmware für " + profile.displayName + " gefunden.");
  }

  /**
   * Returns the first release in API order with the EVO prefix and a matching asset; prereleases
   * get no special treatment here. The label is derived before the asset check, so each candidate
   * release may cost an official-list request and compare requests even when it has no usable
   * asset.
   */
  private FirmwareAsset findLatestEvo(DeviceProfile profile) throws IOException, JSONException {
    JSONArray releases = new JSONArray(readText(EVO_RELEASES_URL));
    for (int releaseIndex = 0; releaseIndex < releases.length(); releaseIndex++) {
      JSONObject release = releases.getJSONObject(releaseIndex);
      if (release.optBoolean("draft")) continue;
      String tag = release.optString("tag_name", "");
      if (!tag.startsWith(profile.evoTagPrefix)) continue;
      String version = deriveEvoVersionLabel(profile, release);
      FirmwareAsset asset = findAssetInRelease(
          release, profile, FirmwareSource.EVO, version, profile.evoAssetPattern);
      if (asset != null) return asset;
    }
    throw new IOException("Keine EVO-Firmware für " + profile.displayName + " gefunden.");
  }

  private FirmwareAsset findAssetInRelease(
      JSONObject release,
      DeviceProfile profile,
      FirmwareSource source,
      String version,
      Pattern pattern) throws JSONException {
    JSONArray assets = release.optJSONArray("assets");
    // A release without an assets array yields null, and the caller moves on to the next release.
    if (assets == null) return null;
    String tag = release.optString("tag_name", "");
    for (int assetIndex = 0; assetIndex < assets.length(); assetIndex++) {
      JSONObject asset = assets.getJSONObject(assetIndex);
      String name = asset.optString("name", "");
      // matches() requires the whole name to fit the pattern.
      if (!pattern.matcher(name).matches()) continue;
      return new FirmwareAsset(
          profile,
          source,
          version,
          tag,
          name,
          asset.getString("browser_download_url"),
          asset.optLong("size", -1L),
          extractChangeNotes(source, release.optString("body", "")));
    }
    return null;
  }

  /**
   * Collects at most eight bullet-like lines from a release body. For official bodies, each
   * non-empty line starting with - or *, or containing # followed by digits, is taken. For EVO
   * bodies nothing is taken until a line reading "Merged PRs" (any case, colon optional), and a
   * non-bullet line ending with a colon also stops collection. Example: "Build\nMerged PRs:\n- fix
   * A (#12)\n\nOther" gives ["fix A (#12)"].
   */
  static List<String> extractChangeNotes(FirmwareSource source, String body) {
    List<String> notes = new ArrayList<>();
    if (body == null) return notes;
    boolean collecting = source != FirmwareSource.EVO;
    // Carriage returns are dropped so CRLF bodies split into the same lines as LF bodies.
    for (String rawLine : body.replace("\r", "").split("\n")) {
      String line = rawLine.trim();
      if (line.isEmpty()) {
        // For EVO notes, an empty line ends the "Merged PRs" block.
        if (source == FirmwareSource.EVO && collecting) break;
        continue;
      }
      if (source == FirmwareSource.EVO) {
        String normalized = line.toLowerCase(Locale.US);
        if (normalized.equals("merged prs:") || normalized.equals("merged prs")) {
          collecting = true;
          continue;
        }
        if (collecting && line.endsWith(":") && !line.startsWith("-") && !line.startsWith("*")) break;
        if (!collecting) continue;
      } else if (!line.startsWith("-") && !line.startsWith("*") && !line.matches(".*#\\d+.*")) {
        continue;
      }
      // Cleaning can still reject a line, such as a heading, and a rejected line does not count
      // toward the eight.
      String cleaned = cleanedChangeLine(line);
      if (!cleaned.isEmpty()) {
        notes.add(cleaned);
        if (notes.size() == 8) break; // At most eight notes are kept.
      }
    }
    return notes;
  }

  /**
   * Strips every leading run of - and * markers and drops headings (a # not followed by a digit).
   * Lines longer than 180 characters are cut to 177 characters plus "...". Example: "- * #42 fix"
   * becomes "#42 fix", and "## Notes" becomes empty.
   */
  private static String cleanedChangeLine(String raw) {
    String line = raw.trim();
    while (line.startsWith("-") || line.startsWith("*")) {
      line = line.substring(1).trim();
    }
    if (line.startsWith("#") && !line.matches("#\\d+.*")) return "";
    if (line.startsWith("##")) return "";
    int maxLength = 180;
    if (line.length() > maxLength) line = line.substring(0, maxLength - 3).trim() + "...";
    return line;
  }

  /**
   * Fetches the official list again and returns the version of the first non-draft tag with the
   * profile prefix that the compare request reports as contained in the upstream commit, issuing
   * one compare request per tag. When there is no Upstream marker, no tag qualifies, or the list
   * fetch fails, the label is the eight-digit nightly date or "unbekannt".
   */
  private String deriveEvoVersionLabel(DeviceProfile profile, JSONObject evoRelease) {
    String fallback = dateFromNightlyTag(evoRelease.optString("tag_name", ""));
    Matcher matcher = UPSTREAM_COMMIT.matcher(evoRelease.optString("body", ""));
    if (!matcher.find()) return fallback;
    String commit = matcher.group(1);
    try {
      JSONArray releases = new JSONArray(readText(OFFICIAL_RELEASES_URL));
      for (int index = 0; index < releases.length(); index++) {
        JSONObject candidate = releases.getJSONObject(index);
        if (candidate.optBoolean("draft")) continue;
        String tag = candidate.optString("tag_name", "");
        if (!tag.startsWith(profile.officialTagPrefix)) continue;
        if (isAncestorOf(tag, commit)) return versionFromText(tag);
      }
    } catch (IOException | JSONException ignored) {
      // Fall back to the nightly date.
    }
    return fallback;
  }

  /**
   * A status of "ahead" or "identical" with behind_by 0 means the tag's history is contained in
   * the commit. Any HTTP or JSON error counts as no, so the caller just tries the next tag.
   */
  private boolean isAncestorOf(String officialTag, String upstreamCommit) {
    try {
      String url = String.format(Locale.US, COMPARE_URL, officialTag, upstreamCommit);
      JSONObject comparison = new JSONObject(readText(url));
      String status = comparison.optString("status", "");
      // -1 when the field is absent, which fails the check.
      int behindBy = comparison.optInt("behind_by", -1);
      return ("ahead".equals(status) || "identical".equals(status)) && behindBy == 0;
    } catch (IOException | JSONException ignored) {
      return false;
    }
  }

  private String versionFromText(String text) {
    Matcher matcher = SEMVER.matcher(text);
    return matcher.find() ? "V" + matcher.group().substring(1) : "V?";
  }

  private String dateFromNightlyTag(String tag) {
    Matcher matcher = NIGHTLY_DATE.matcher(tag);
    return matcher.find() ? matcher.group(1) : "unbekannt";
  }

  /**
   * Reads the whole body as UTF-8 and disconnects in every case, also when the status check
   * throws; a non-2xx status becomes an IOException carrying only the code.
   */
  private String readText(String url) throws IOException {
    HttpURLConnection connection = openConnection(url);
    try {
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) {
        throw new IOException(String.format(Locale.US, "GitHub API HTTP %d", status));
      }
      try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
        return new String(readAllBytes(input), StandardCharsets.UTF_8);
      }
    } finally {
      connection.disconnect();
    }
  }

  private HttpURLConnection openConnection(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    // HttpURLConnection follows redirects only within one protocol, not between http and https.
    connection.setInstanceFollowRedirects(true);
    // One Accept header serves both JSON API calls and binary asset downloads.
    connection.setRequestProperty("Accept", "application/vnd.github+json, application/octet-stream");
    connection.setRequestProperty("User-Agent", USER_AGENT);
    return connection;
  }

  /**
   * Used for API responses only; the whole body is held in memory.
   */
  private byte[] readAllBytes(InputStream input) throws IOException {
    byte[] buffer = new byte[16_384];
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    int count;
    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    return output.toByteArray();
  }
}
