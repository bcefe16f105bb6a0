// Stand-in for the platform module com.e1c.g5rt.appengine.core.rtmetadata.serialization (see stubs/ in the README).
package com.e1c.g5rt.appengine.core.rtmetadata.serialization;

import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.PlainRtMetadata;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.QName;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stands in for the platform's serialization: a text format for {@link PlainRtMetadata}. The first
 * line is "@types" followed by the unique ids of the types the object refers to; the rest is its
 * text. No data (null) reads as no object.
 */
public final class PlainMetadataFormat implements MetadataSerializer, MetadataDeserializer {

  private static final String TYPES_HEADER = "@types";

  @Override
  public ByteString serialize(IRtMetadata metadata) {
    PlainRtMetadata plain = (PlainRtMetadata) metadata;
    StringBuilder text = new StringBuilder(TYPES_HEADER);
    for (G5TypeSpec type : plain.types()) {
      text.append(' ').append(type.getUniqueId());
    }
    text.append('\n').append(plain.text());
    return ByteString.wrap(text.toString().getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public IRtMetadata read(ByteString data, Function<String, G5TypeSpec> typeById,
      Function<QName, G5TypeSpec> typeByQName) {
    if (data == null) {
      return null;
    }
    String text = new String(data.asUnsafeByteArray(), StandardCharsets.UTF_8);
    int lineEnd = text.indexOf('\n');
    String[] header = text.substring(0, lineEnd < 0 ? text.length() : lineEnd).split(" ");
    if (lineEnd < 0 || !header[0].equals(TYPES_HEADER)) {
      throw new IllegalArgumentException("Not plain metadata: " + text);
    }
    List<G5TypeSpec> types = new ArrayList<>();
    for (int i = 1; i < header.length; i++) {
      G5TypeSpec type = typeById.apply(header[i]);
      if (type == null) {
        throw new IllegalArgumentException("Type with id " + header[i] + " not found");
      }
      types.add(type);
    }
    return new PlainRtMetadata(text.substring(lineEnd + 1), List.copyOf(types));
  }
}
