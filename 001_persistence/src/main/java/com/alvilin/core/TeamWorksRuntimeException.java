/*
 * Unchecked wrapper whose private constructor leaves asTeamWorksRuntimeException, taking only a
 * TeamWorksException, as the only way to build one.
 */
package com.alvilin.core;

public class TeamWorksRuntimeException extends RuntimeException
{
  private TeamWorksRuntimeException(Throwable cause)
  {
    super(cause);
  }

  public static TeamWorksRuntimeException asTeamWorksRuntimeException(TeamWorksException e)
  {
    return new TeamWorksRuntimeException(e);
  }
}
