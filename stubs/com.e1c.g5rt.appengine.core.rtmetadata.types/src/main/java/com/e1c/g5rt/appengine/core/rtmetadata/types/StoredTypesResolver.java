// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.types (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.types;

import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.PlainRtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.PlainMetadataFormat;
import com.e1c.g5rt.appengine.core.rtmetadata.types.spi.TypeBundle;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.Name;
import com.e1c.g5rt.types.utils.QName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Stands in for the platform's type resolver: type definitions are {@link PlainRtMetadata} objects
 * stored under {@link #TYPES_ROOT}, one type a line of their text: "uniqueId namespace name".
 */
public final class StoredTypesResolver implements TypeBundleResolver {

  public static final RtMetadataPath TYPES_ROOT = RtMetadataPath.of("types");

  private final PlainMetadataFormat format = new PlainMetadataFormat();

  @Override
  public Set<RtMetadataPath> requiredPaths() {
    return Set.of(TYPES_ROOT);
  }

  @Override
  public Collection<RtMetadataPath> getRootTypeSetPaths() {
    return requiredPaths();
  }

  @Override
  public Collection<ResolvedBundle> resolve(Map<RtMetadataPath, ByteString> data,
      Function<String, G5TypeSpec> specById, Function<QName, G5TypeSpec> specByQName, TypeSet alreadyFound) {
    List<ResolvedBundle> result = new ArrayList<>();
    data.forEach((path, bytes) -> {
      PlainRtMetadata definitions = (PlainRtMetadata) format.read(bytes, specById, specByQName);
      result.add(new ResolvedBundle(path, definitions, TypeBundleId.defaultId(), parse(definitions)));
    });
    return result;
  }

  @Override
  public TypeSet createTypeSet(Map<RtMetadataPath, ByteString> data, Function<String, G5TypeSpec> specById,
      Function<QName, G5TypeSpec> specByQName) {
    List<TypeBundle> bundles = new ArrayList<>();
    for (ByteString bytes : data.values()) {
      if (bytes != null) {
        bundles.addAll(parse((PlainRtMetadata) format.read(bytes, specById, specByQName)));
      }
    }
    return new TypeSet(bundles);
  }

  private static List<TypeBundle> parse(PlainRtMetadata definitions) {
    List<TypeBundle> bundles = new ArrayList<>();
    for (String line : definitions.text().split("\n")) {
      if (!line.isBlank()) {
        String[] parts = line.trim().split("\\s+");
        if (parts.length != 3) {
          throw new IllegalArgumentException("Bad type definition: " + line);
        }
        bundles.add(new TypeBundle(new G5TypeSpec(parts[0], new QName(parts[1], Name.of(parts[2])))));
      }
    }
    return bundles;
  }
}
