// Stand-in for the platform module com.e1c.g5rt.utils.common (see stubs/ in the README).
/**
 * Stands in for the platform's common utilities; it hands Guava and streamsupport on to the modules
 * that require it.
 */
module com.e1c.g5rt.utils.common {
  requires transitive com.google.common;
  requires transitive streamsupport;

  exports com.e1c.annotations;
  exports com.e1c.g5rt.utils.common;
  exports com.e1c.g5rt.utils.common.collections;
}
