/*
 * Immutable pairing of a type bundle ID with its runtime metadata; hasTypes is false when the
 * bundle holds no types.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.manager;

import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeBundleId;

final class TypeSetMetadata {
	final TypeBundleId typeSet;
	final IRtMetadata metadata;

	TypeSetMetadata(TypeBundleId typeSet, IRtMetadata metadata) {
		this.typeSet = typeSet;
		this.metadata = metadata;
	}

	boolean hasTypes() {
		return !this.typeSet.isEmpty();
	}
}
