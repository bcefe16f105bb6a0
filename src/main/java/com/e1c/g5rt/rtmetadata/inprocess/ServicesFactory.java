/*
 * Contract for obtaining runtime metadata services, either for a default database connection or
 * for one the caller supplies.
 */
package com.e1c.g5rt.rtmetadata.inprocess;

import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataServices;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;

public interface ServicesFactory {

  IRtMetadataServices getServices();

  IRtMetadataServices getServicesFor(IDatabaseConnectionInfo connectionInfo);
}
