/*
 * Checked wrapper for a failure cause, such as a failed SQL query.
 */
package com.alvilin.core;

public class TeamWorksException extends Exception
{
  public TeamWorksException(Throwable cause)
  {
    super(cause);
  }
}
