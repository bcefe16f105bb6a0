// Stand-in for the platform module treesql.model (see stubs/ in the README).
package com.e1c.g5.treesql.dsl;

import java.util.HashMap;
import java.util.Map;

/** Stands in for the platform's values of named parameters. */
public final class HostParameterContainer {

  private final Map<String, Object> values = new HashMap<>();

  private HostParameterContainer() {
  }

  /** Names and values by turns: name, value, name, value... */
  public static HostParameterContainer of(Object... namesAndValues) {
    HostParameterContainer container = new HostParameterContainer();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      container.values.put((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return container;
  }

  public Object get(String name) {
    if (!values.containsKey(name)) {
      throw new IllegalArgumentException("No value for parameter " + name);
    }
    return values.get(name);
  }
}
