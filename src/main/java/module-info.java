/**
 * Declares the module for in-process runtime metadata storage, with the data layer, TreeSQL and
 * runtime metadata API modules it reads.
 */
module com.e1c.g5rt.rtmetadata.inprocess {
  requires com.e1c.g5rt.appengine.core.rtmetadata.api;
  requires com.e1c.g5rt.datalayer.database;
  requires com.e1c.g5rt.types;
  requires com.e1c.g5rt.appengine.core.mdd.model;
  requires com.e1c.g5rt.appengine.core.rtmetadata.serialization;
  requires com.e1c.g5rt.appengine.core.rtmetadata.types;
  requires com.e1c.g5rt.bytes;
  requires com.e1c.g5rt.utils.common;
  requires datalayer;
  requires g5rt.core.prjsource.common.espi;
  requires datalayer.misc;
  requires datalayer.views;
  requires datalayer.views.construction;
  requires core.appreflection.runtime.espi;
  requires treesql.execution;
  requires treesql.model;

  requires annotations;
  requires datalayer.types;
  requires javax.inject;
  requires org.slf4j;

  // Only this package is exported, so other packages of the module stay inaccessible to other
  // modules.
  exports com.e1c.g5rt.rtmetadata.inprocess;
}
