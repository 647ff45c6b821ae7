package com.alvilin.client.persistence.common;

/**
 * The primary key of a persistent object of type T. Two IDs are equal when their values are.
 */
public final class ID<T extends POType>
{
  private final long value;

  public ID(long value)
  {
    this.value = value;
  }

  public long getValue()
  {
    return value;
  }

  public boolean equals(Object other)
  {
    return other instanceof ID && ((ID<?>) other).value == value;
  }

  public int hashCode()
  {
    return Long.hashCode(value);
  }

  public String toString()
  {
    return String.valueOf(value);
  }
}
