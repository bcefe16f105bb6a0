// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.api (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

/** Stands in for the platform's source of importers. */
@FunctionalInterface
public interface IRtMetadataImporterProvider {

  IRtMetadataImporter createImporter();
}
