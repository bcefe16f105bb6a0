// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.serialization (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.serialization;

import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.QName;

import java.util.function.Function;

/**
 * Stands in for the platform's metadata deserializer: the types the data refers to are looked up
 * by id or by qualified name.
 */
public interface MetadataDeserializer {

  IRtMetadata read(ByteString data, Function<String, G5TypeSpec> typeById, Function<QName, G5TypeSpec> typeByQName);
}
