// Stand-in for the platform module com.e1c.g5rt.appengine.core.mdd.model (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.mdd.model.rtmetadata;

/** Stands in for the platform's runtime metadata object. */
public interface IRtMetadata {
}
