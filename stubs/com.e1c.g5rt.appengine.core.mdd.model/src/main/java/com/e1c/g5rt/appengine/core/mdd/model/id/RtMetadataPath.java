// Stand-in for the platform module com.e1c.g5rt.appengine.core.mdd.model (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.mdd.model.id;

import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the platform's metadata path: segments, serialized joined by "/". Paths order
 * segment by segment, so a path sorts just before its descendants and they follow it contiguously.
 */
public final class RtMetadataPath implements Comparable<RtMetadataPath> {

  private static final String SEPARATOR = "/";

  private final List<String> segments;

  private RtMetadataPath(List<String> segments) {
    if (segments.isEmpty() || segments.stream().anyMatch(s -> s.isEmpty() || s.contains(SEPARATOR))) {
      throw new IllegalArgumentException("Bad metadata path " + segments);
    }
    this.segments = segments;
  }

  public static RtMetadataPath of(String... segments) {
    return new RtMetadataPath(List.of(segments));
  }

  public static RtMetadataPath deserializeFromString(String path) {
    return new RtMetadataPath(Arrays.asList(path.split(SEPARATOR, -1)));
  }

  public String serializeToString() {
    return String.join(SEPARATOR, segments);
  }

  public int getSegmentsCount() {
    return segments.size();
  }

  public String getSegment(int index) {
    return segments.get(index);
  }

  public String getLastSegment() {
    return segments.get(segments.size() - 1);
  }

  public RtMetadataPath createChildPath(String name) {
    String[] child = segments.toArray(new String[segments.size() + 1]);
    child[segments.size()] = name;
    return of(child);
  }

  /** True when {@code prefix}'s segments start this path's segments, the path itself included. */
  public boolean beginsWith(RtMetadataPath prefix) {
    return segments.size() >= prefix.segments.size()
        && segments.subList(0, prefix.segments.size()).equals(prefix.segments);
  }

  @Override
  public int compareTo(RtMetadataPath other) {
    int common = Math.min(segments.size(), other.segments.size());
    for (int i = 0; i < common; i++) {
      int result = segments.get(i).compareTo(other.segments.get(i));
      if (result != 0) {
        return result;
      }
    }
    return Integer.compare(segments.size(), other.segments.size());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RtMetadataPath && segments.equals(((RtMetadataPath) o).segments);
  }

  @Override
  public int hashCode() {
    return segments.hashCode();
  }

  @Override
  public String toString() {
    return serializeToString();
  }
}
