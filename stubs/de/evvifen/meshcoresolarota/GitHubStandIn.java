// Stand-in for GitHub's REST API as GitHubReleaseClient calls it: an HTTP server on this machine that
// serves the releases, commits and assets a run gives it, set as the client's meshcore.github.api.
package de.evvifen.meshcoresolarota;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class GitHubStandIn {
  static final String OFFICIAL = "meshcore-dev/MeshCore";
  static final String EVO = "example-maintainer/meshcore-nightly";
  private static final Pattern RELEASES = Pattern.compile("/repos/([\\w-]+/[\\w-]+)/releases");
  private static final Pattern COMPARE = Pattern.compile("/repos/" + OFFICIAL + "/compare/(.+)\\.\\.\\.(.+)");
  private static final Pattern DOWNLOAD = Pattern.compile("/([\\w-]+/[\\w-]+)/releases/download/([^/]+)/([^/]+)");

  static final class Release {
    String tag;
    String commit;
    boolean draft;
    boolean prerelease;
    String body = "";
    final Map<String, byte[]> assets = new LinkedHashMap<>();

    Release asset(String name, byte[] content) {
      assets.put(name, content);
      return this;
    }
  }

  private final HttpServer server;
  private final Map<String, List<Release>> releases = new HashMap<>();
  private final Map<String, List<String>> parents = new LinkedHashMap<>();

  GitHubStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::answer);
    server.start();
    System.setProperty("meshcore.github.api", base());
  }

  String base() {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  /** Adds a commit to the official history. */
  synchronized void commit(String sha, String... parentShas) {
    parents.put(sha, List.of(parentShas));
  }

  /** Adds a release on a commit; releases are listed in the order they are added. */
  synchronized Release release(String repo, String tag, String commit) {
    Release release = new Release();
    release.tag = tag;
    release.commit = commit;
    releases.computeIfAbsent(repo, r -> new ArrayList<>()).add(release);
    return release;
  }

  void close() {
    server.stop(0);
  }

  private synchronized void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Object body = null;
    Matcher matcher;
    if ((matcher = RELEASES.matcher(path)).matches()) {
      // Reads only per_page and ignores any page parameter, so every call gets the first perPage
      // releases. GitHub pages through them.
      String perPage = exchange.getRequestURI().getQuery().replaceAll(".*per_page=(\\d+).*", "$1");
      body = releases(matcher.group(1), Integer.parseInt(perPage));
    } else if ((matcher = COMPARE.matcher(path)).matches()) {
      body = compare(matcher.group(1), matcher.group(2));
    } else if ((matcher = DOWNLOAD.matcher(path)).matches()) {
      // Assets are served directly from this host, while GitHub's download URLs redirect to
      // another host.
      Release release = find(matcher.group(1), matcher.group(2));
      body = release == null ? null : release.assets.get(matcher.group(3));
    }
    byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes("UTF-8");
    exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private JSONArray releases(String repo, int perPage) {
    JSONArray list = new JSONArray();
    // Drafts are listed to every caller, while GitHub lists them only to users with push access.
    for (Release release : releases.getOrDefault(repo, List.of())) {
      if (list.length() == perPage) break;
      JSONArray assets = new JSONArray();
      for (Map.Entry<String, byte[]> asset : release.assets.entrySet()) {
        assets.put(new JSONObject(Map.of("name", asset.getKey(), "size", asset.getValue().length,
            "browser_download_url", base() + "/" + repo + "/releases/download/" + release.tag + "/" + asset.getKey())));
      }
      list.put(new JSONObject(Map.of("tag_name", release.tag, "draft", release.draft,
          "prerelease", release.prerelease, "body", release.body, "assets", assets)));
    }
    return list;
  }

  private JSONObject compare(String baseRef, String headRef) {
    String base = resolve(baseRef);
    String head = resolve(headRef);
    if (base == null || head == null) return null;
    Set<String> inHead = ancestors(head);
    Set<String> inBase = ancestors(base);
    long aheadBy = inHead.stream().filter(sha -> !inBase.contains(sha)).count();
    long behindBy = inBase.stream().filter(sha -> !inHead.contains(sha)).count();
    String status = aheadBy == 0 ? behindBy == 0 ? "identical" : "behind" : behindBy == 0 ? "ahead" : "diverged";
    return new JSONObject(Map.of("status", status, "ahead_by", aheadBy, "behind_by", behindBy));
  }

  /** A tag names its release's commit; any other ref must be a commit's id. */
  private String resolve(String ref) {
    // Refs resolve only to official release tags or exact known commit ids. GitHub also accepts
    // branches and shortened ids.
    Release release = find(OFFICIAL, ref);
    return release != null ? release.commit : parents.containsKey(ref) ? ref : null;
  }

  private Release find(String repo, String tag) {
    for (Release release : releases.getOrDefault(repo, List.of())) {
      if (release.tag.equals(tag)) return release;
    }
    return null;
  }

  private Set<String> ancestors(String sha) {
    Set<String> seen = new HashSet<>();
    Deque<String> open = new ArrayDeque<>(List.of(sha));
    while (!open.isEmpty()) {
      String next = open.pop();
      if (seen.add(next)) open.addAll(parents.getOrDefault(next, List.of()));
    }
    return seen;
  }
}
