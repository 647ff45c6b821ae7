/*
 * Returns a new empty ConcurrentHashMap whose key and value types are inferred at the call site.
 */
package com.lombardi.langutil.collections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionsFactory
{
  public static <K, V> Map<K, V> newConcurrentHashMap()
  {
    return new ConcurrentHashMap<K, V>();
  }
}
