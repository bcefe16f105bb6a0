// Stand-in for the platform module treesql.execution (see stubs/ in the README).
package com.e1c.g5.treesql.execution.cache;

import com._1c.dmf.common.DatabaseType;
import com.e1c.g5.treesql.ast.statements.IStatement;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Stands in for the platform's caches of rendered statements, one a database type, each keeping
 * the most recently used of at most a given count.
 */
public final class TreeSqlCacheForStorageProvider {

  private final int capacity;
  private final Map<DatabaseType, ITreeSqlCache> caches = new EnumMap<>(DatabaseType.class);

  public TreeSqlCacheForStorageProvider(int capacity) {
    this.capacity = capacity;
  }

  public synchronized ITreeSqlCache get(DatabaseType databaseType) {
    return caches.computeIfAbsent(databaseType, type -> new LruCache(capacity));
  }

  private static final class LruCache implements ITreeSqlCache {
    private final Map<IStatement, Object> rendered;

    LruCache(int capacity) {
      rendered = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<IStatement, Object> eldest) {
          return size() > capacity;
        }
      };
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <R> R get(IStatement statement, Function<IStatement, R> render) {
      return (R) rendered.computeIfAbsent(statement, render);
    }
  }
}
