/*
 * Carries what findSnapshot resolved for one snapshot: its stored hash, its key, the sorted chain
 * of keys whose content makes it up, and the repository it came from; key emptyKey marks the empty
 * snapshot.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.repository;

import com.e1c.g5rt.bytes.ByteString;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.IntStreams;

/**
 * Immutable snapshot information - snapshot hash, key and chain.
 */
public final class SnapshotInfo {

	public static int emptyKey = 0;

	private final MetadataRepository repository;
	private final ByteString hash;
	private final int snapshotKey;
	private final int[] snapshotChain;

	public SnapshotInfo(MetadataRepository repository, ByteString hash, int snapshotKey, int[] snapshotChain) {
		this.repository = repository;
		this.hash = hash;
		this.snapshotKey = snapshotKey;
		this.snapshotChain = snapshotChain;
	}

	public MetadataRepository getRepository() {
		return repository;
	}

	public ByteString getHash() {
		return hash;
	}

	public int getSnapshotKey() {
		return snapshotKey;
	}

	public int[] getSnapshotChain() {
		return snapshotChain;
	}

	/**
	 * @return Flat list of all snapshot keys in the chain.
	 */
	public List<Integer> getChainKeys() {
		// Boxes the chain into a List so it can be bound as the snapshot_key IN parameter of the
		// repository's content queries.
		return IntStreams.of(snapshotChain).mapToObj(i -> i).collect(Collectors.toList());
	}

	public boolean isEmpty() {
		return snapshotKey == emptyKey;
	}
}
