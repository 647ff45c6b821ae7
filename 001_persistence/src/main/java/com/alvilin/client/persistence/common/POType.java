package com.alvilin.client.persistence.common;

/**
 * Marker types of the persistent objects; they only tell IDs of different kinds apart.
 */
public interface POType
{
  interface Snapshot extends POType
  {
  }

  interface Branch extends POType
  {
  }
}
