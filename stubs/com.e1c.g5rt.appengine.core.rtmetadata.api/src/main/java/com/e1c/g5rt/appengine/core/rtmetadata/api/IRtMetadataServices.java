// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.api (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

/** Stands in for the platform's runtime metadata services of one store. */
public interface IRtMetadataServices {

  ITypesStorage getTypesStorage();

  IRtMetadataResolver getResolver();

  IRtMetadataWriter getWriter();

  IRtMetadataImporterProvider getImporterProvider();

  IRtMetadataExporter getExporter();

  IRtMetadataServices getLegacyReadOnlyServices(int metadataVersion);
}
