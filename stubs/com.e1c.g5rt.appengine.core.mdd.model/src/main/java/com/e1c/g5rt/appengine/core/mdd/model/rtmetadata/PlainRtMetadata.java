// Stand-in for the platform module com.e1c.g5rt.appengine.core.mdd.model (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.mdd.model.rtmetadata;

import com.e1c.g5rt.types.G5TypeSpec;

import java.util.List;

/**
 * Stands in for the platform's metadata classes: a plain metadata object, a text and the types it
 * refers to.
 */
public record PlainRtMetadata(String text, List<G5TypeSpec> types) implements IRtMetadata {

  public PlainRtMetadata(String text, G5TypeSpec... types) {
    this(text, List.of(types));
  }
}
