package com.e1c.g5rt.rtmetadata.inprocess.internal.manager;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.types.TypeBundleId;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.serv.ITypeSpecByIdProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class MetadataInfo implements IRtMetadata {

	/**
	 * Key - type set
	 */
	final ConcurrentMap<TypeBundleId, IRtMetadata> metadatas = new ConcurrentHashMap<TypeBundleId, IRtMetadata>();

	/**
	 * Finds an existing type set whose types are all matched, by their IDs, by the types of {@code typeProvider}.
	 * 
	 * @param typeProvider provider used to look up the types by their IDs
	 * @return an existing type set or null
	 */
	@Nullable
	TypeBundleId findTypeSet(ITypeSpecByIdProvider typeProvider) {
		// Iteration order over a ConcurrentHashMap key set is unspecified, so if several sets
		// match, any one of them may be returned.
		for (TypeBundleId existingTypeSet : this.metadatas.keySet()) {
			TypeBundleId.Builder builder = TypeBundleId.builder();
			// Rebuilds the set from the provider's types that have the same IDs. Types the
			// provider lacks are skipped, so the rebuilt set no longer equals the stored one.
			for (G5TypeSpec existingType : existingTypeSet) {
				G5TypeSpec matchingType = typeProvider.findById(existingType.getUniqueId());
				if (matchingType != null) {
					builder.add(matchingType);
				}
			}
			// Equality also requires the provider's types to be equal to the stored ones, not just
			// to share their IDs.
			if (existingTypeSet.equals(builder.build())) {
				return existingTypeSet;
			}
		}
		return null;
	}

}
