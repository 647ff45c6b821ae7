package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads snapshots from the database whose JDBC URL is in the system property persistence.jdbc.url.
 */
public class SnapshotFactory
{
  public static final String URL_PROPERTY = "persistence.jdbc.url";

  private static final SnapshotFactory INSTANCE = new SnapshotFactory();

  public static SnapshotFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * The snapshot with this key, or null when there is none.
   */
  public Snapshot findQuietlyByPrimaryKey(ID<POType.Snapshot> snapshotId) throws TeamWorksException
  {
    Long branchId = findLong("SELECT BRANCH_ID FROM SNAPSHOT WHERE SNAPSHOT_ID = ?", snapshotId);
    return branchId == null ? null : new Snapshot(new ID<POType.Branch>(branchId));
  }

  /**
   * Runs a query that takes the key as its one parameter and reads one number; null when no row
   * is found.
   */
  static Long findLong(String sql, ID<?> key) throws TeamWorksException
  {
    try (Connection connection = DriverManager.getConnection(System.getProperty(URL_PROPERTY));
      PreparedStatement statement = connection.prepareStatement(sql))
    {
      statement.setLong(1, key.getValue());
      try (ResultSet row = statement.executeQuery())
      {
        return row.next() ? row.getLong(1) : null;
      }
    }
    catch (SQLException e)
    {
      throw new TeamWorksException(e);
    }
  }
}
