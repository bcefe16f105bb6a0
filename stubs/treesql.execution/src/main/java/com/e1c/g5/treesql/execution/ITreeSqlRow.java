// Stand-in for the platform module treesql.execution (see stubs/ in the README).
package com.e1c.g5.treesql.execution;

import com.e1c.g5rt.bytes.ByteString;

import java.math.BigDecimal;

/** Stands in for the platform's row of a query: values by column name or alias. */
public interface ITreeSqlRow {

  BigDecimal getNumber(String name);

  BigDecimal getNumberOrNull(String name);

  String getString(String name);

  ByteString getBytes(String name);

  ByteString getBytesOrNull(String name);

  boolean getBoolean(String name);
}
