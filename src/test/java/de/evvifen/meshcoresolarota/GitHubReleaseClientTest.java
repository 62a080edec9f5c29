/*
 * Tests GitHubReleaseClient against GitHubStandIn, a local HTTP server that puts its address in
 * the meshcore.github.api property. The tests cover which release the official and EVO searches
 * pick, and how the EVO version follows from commit comparisons. They also cover how change notes
 * are cut from release bodies, and how downloads handle cached files, bad names and HTTP errors.
 * Each test gets a fresh server and a fresh client.
 */
package de.evvifen.meshcoresolarota;

import static de.evvifen.meshcoresolarota.DeviceProfile.RAK_4631;
import static de.evvifen.meshcoresolarota.DeviceProfile.SENSECAP_SOLAR;
import static de.evvifen.meshcoresolarota.FirmwareSource.EVO;
import static de.evvifen.meshcoresolarota.FirmwareSource.OFFICIAL;
import static de.evvifen.meshcoresolarota.GitHubReleaseClient.extractChangeNotes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GitHubReleaseClientTest {
  private static final byte[] ZIP = {1, 2, 3};

  private GitHubStandIn github;
  private GitHubReleaseClient client;

  @Before
  public void start() throws IOException {
    // The server is created before the client, so the API property already names this server's
    // port.
    github = new GitHubStandIn();
    client = new GitHubReleaseClient();
  }

  @After
  public void stop() {
    github.close();
  }

  @Test
  public void officialSearchTakesTheFirstFullReleaseWithAMatchingAssetElseAPrerelease() throws Exception {
    // With no releases at all, the search fails with a message that names the board.
    assertEquals("Keine offizielle Firmware für RAK 4631 gefunden.",
        assertThrows(IOException.class, () -> client.findLatestFirmware(RAK_4631, OFFICIAL)).getMessage());
    // Traced for SenseCap Solar: 1.14.0 is a draft and 1.13.0 a prerelease. room-server-v1.12.5
    // lacks the repeater-v tag prefix, and 1.12.0 has only a .uf2 asset, so 1.11.0 is the first
    // full release that fits.
    release("repeater-v1.14.0", "SenseCap_Solar_repeater-v1.14.0.zip").draft = true;
    release("repeater-v1.13.0", "SenseCap_Solar_repeater-v1.13.0.zip").asset("RAK_4631_repeater-v1.13.0.zip", ZIP)
        .prerelease = true;
    release("room-server-v1.12.5", "SenseCap_Solar_repeater-v1.12.5.zip");
    release("repeater-v1.12.0", "SenseCap_Solar_repeater-v1.12.0.uf2");
    release("repeater-v1.11.0", "SenseCap_Solar_repeater-v1.11.0.zip");
    assertEquals("repeater-v1.11.0", client.findLatestFirmware(SENSECAP_SOLAR, OFFICIAL).tag);
    // RAK 4631 has an asset only in the 1.13.0 prerelease, so the search falls back to it.
    assertEquals("repeater-v1.13.0", client.findLatestFirmware(RAK_4631, OFFICIAL).tag);
  }

  @Test
  public void evoVersionIsTheFirstOfficialTagContainingTheUpstreamCommitElseTheNightlyDate() throws Exception {
    // History: a000001, then a000002, then a000003, with b000001 branching off a000002. v1.13.0
    // tags a000003 and v1.12.0 tags a000002.
    github.commit("a000001");
    github.commit("a000002", "a000001");
    github.commit("a000003", "a000002");
    github.commit("b000001", "a000002");
    github.release(GitHubStandIn.OFFICIAL, "repeater-v1.13.0", "a000003");
    github.release(GitHubStandIn.OFFICIAL, "repeater-v1.12.0", "a000002");
    // Columns are the tag suffix, the upstream commit named in the body and the expected version.
    // The last row has neither a date in its tag nor an upstream commit, and gets "unbekannt".
    String[][] nightlies = {
      {"20261203", "b000001", "V1.12.0"}, // diverged from v1.13.0, ahead of v1.12.0
      {"20261202", "a000001", "20261202"}, // behind both tags
      {"x", "", "unbekannt"}};
    GitHubStandIn.Release previous = null;
    for (String[] nightly : nightlies) {
      // Drafting the previous nightly leaves the one just added as the first eligible release, so
      // each row is checked on its own.
      if (previous != null) previous.draft = true;
      previous = github.release(GitHubStandIn.EVO, "nightly-repeater-" + nightly[0], "e1")
          .asset("SenseCap_Solar_repeater-" + nightly[0] + ".zip", ZIP);
      previous.body = nightly[1].isEmpty() ? "" : "Upstream: meshcore-dev/MeshCore@" + nightly[1];
      assertEquals(nightly[2], client.findLatestFirmware(SENSECAP_SOLAR, EVO).version);
    }
  }

  @Test
  public void changeNotesKeepBulletsAndPullRequestsOrOnlyTheMergedPrsBlock() {
    // In official bodies, \r\n counts as a line break and plain text and # headings are dropped.
    // Bullets lose their "- " or "* " prefix, a bullet holding only a heading is dropped, and a
    // line starting with a PR number is kept.
    assertEquals(List.of("Fix (#12)", "Neu", "#13 Solar"),
        extractChangeNotes(OFFICIAL, "## Changes\r\nText\n- Fix (#12)\n- ## Teil\n* Neu\n#13 Solar\n# Titel"));
    // EVO bodies give only the bullets after a Merged PRs heading. A non-bullet line ends the
    // block. The heading matches without regard to case or colon, and a blank line also ends the
    // block.
    assertEquals(List.of("eins (#1)", "zwei"),
        extractChangeNotes(EVO, "- vorher\nMerged PRs:\n- eins (#1)\n* zwei\nBuild:\n- danach"));
    assertEquals(List.of("eins"), extractChangeNotes(EVO, "merged prs\n- eins\n\n- danach"));
    // Nine 200-character notes give only eight. Each is cut to 177 characters plus "...", 180 in
    // all.
    List<String> notes = extractChangeNotes(OFFICIAL, ("- " + "x".repeat(200) + "\n").repeat(9));
    assertEquals(8, notes.size());
    assertEquals("x".repeat(177) + "...", notes.get(0));
  }

  @Test
  public void downloadTakesTheCachedFileRefusesPathsAndReportsHttpErrors() throws Exception {
    File cache = Files.createTempDirectory("cache").toFile();
    File cached = new File(cache, "cached.zip");
    Files.write(cached.toPath(), ZIP);
    // The server never serves the asset URL, so returning the cached file shows that nothing was
    // fetched.
    assertEquals(cached, client.download(unserved("cached.zip"), cache, (done, total) -> {}));
    // A name that would leave the cache folder is refused with its own message.
    assertEquals("Ungültiger Dateiname aus GitHub-Release: ../x.zip", assertThrows(IOException.class,
        () -> client.download(unserved("../x.zip"), cache, (done, total) -> {})).getMessage());
    // A name not yet cached forces a request, and the server's 404 becomes the IOException
    // message.
    assertEquals("Firmware-Download fehlgeschlagen: HTTP 404", assertThrows(IOException.class,
        () -> client.download(unserved("new.zip"), cache, (done, total) -> {})).getMessage());
  }

  /**
   * Adds an official release whose only asset has the given name.
   */
  private GitHubStandIn.Release release(String tag, String asset) {
    return github.release(GitHubStandIn.OFFICIAL, tag, "a1").asset(asset, ZIP);
  }

  /** An asset that the stand-in does not serve. */
  private FirmwareAsset unserved(String name) {
    // The path /o/r/x fits none of GitHubStandIn's routes, so any request for it gets 404. The
    // size 3 equals ZIP's length.
    return new FirmwareAsset(SENSECAP_SOLAR, OFFICIAL, "V1", "t", name, github.base() + "/o/r/x", 3, List.of());
  }
}
