/*
 * Unchecked exception that StorageMigrator wraps around storage failures other than
 * DatabaseConnectionException.
 */
package com.e1c.g5rt.rtmetadata.inprocess;

public class RtMetadataStorageException extends RuntimeException {

  public RtMetadataStorageException() {
    super();
  }

  public RtMetadataStorageException(String message) {
    super(message);
  }

  public RtMetadataStorageException(Throwable e) {
    super(e);
  }
}
