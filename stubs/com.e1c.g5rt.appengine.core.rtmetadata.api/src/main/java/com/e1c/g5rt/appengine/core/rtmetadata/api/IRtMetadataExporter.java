// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.api (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataReader;

/** Stands in for the platform's exporter: a reader over one snapshot. */
public interface IRtMetadataExporter {

  MetadataReader getMetadataReader(RtMetadataSnapshot snapshot);
}
