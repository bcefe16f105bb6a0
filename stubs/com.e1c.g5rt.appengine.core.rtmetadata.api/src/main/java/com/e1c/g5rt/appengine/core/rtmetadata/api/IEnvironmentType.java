// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.api (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.api;

/** Stands in for the platform's environment of a type; the stand-in types belong to every one. */
public interface IEnvironmentType {
}
