/*
 * Checks the caching of DefaultSnapshotHelper against an in-memory H2 database. Each test empties
 * both tables, writes rows directly with SQL, then compares what the helper returns before and
 * after those rows change. A value that stays stale after an UPDATE shows it came from the cache,
 * and resetCache must make the helper read the database again. A broken URL checks that database
 * failures reach the caller as TeamWorksRuntimeException wrapping TeamWorksException.
 */
package com.alvilin.client.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TeamWorksRuntimeException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Test;

public class DefaultSnapshotHelperTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so rows written
   * through sql() are visible to the connections the helper opens later.
   */
  private static final String URL = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

  private final DefaultSnapshotHelper helper = new DefaultSnapshotHelper();

  @Before
  public void emptyDatabase() throws Exception
  {
    // Set again before each test because failingDatabaseReachesTheCallerUnchecked points the
    // property at a broken database.
    System.setProperty(SnapshotFactory.URL_PROPERTY, URL);
    sql("DELETE FROM SNAPSHOT", "DELETE FROM BRANCH");
  }

  private static void sql(String... updates) throws Exception
  {
    try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement())
    {
      for (String update : updates)
      {
        statement.executeUpdate(update);
      }
    }
  }

  private static ID<POType.Snapshot> snapshot(long id)
  {
    return new ID<POType.Snapshot>(id);
  }

  private static ID<POType.Branch> branch(long id)
  {
    return new ID<POType.Branch>(id);
  }

  @Test
  public void branchOfSnapshotIsCachedUntilReset() throws Exception
  {
    sql("INSERT INTO SNAPSHOT VALUES (10, 1)");
    assertEquals(branch(1), helper.getBranchId(snapshot(10)));
    sql("UPDATE SNAPSHOT SET BRANCH_ID = 2 WHERE SNAPSHOT_ID = 10");
    // Still branch 1 although the row now says 2, so this answer came from the cache.
    assertEquals(branch(1), helper.getBranchId(snapshot(10)));
    helper.resetCache();
    assertEquals(branch(2), helper.getBranchId(snapshot(10)));
  }

  @Test
  public void latestSnapshotOfBranchFillsTheCache() throws Exception
  {
    sql("INSERT INTO BRANCH VALUES (1, 11)", "INSERT INTO SNAPSHOT VALUES (10, 1), (11, 1)");
    assertEquals(snapshot(11), helper.getLatestSnapshot(branch(1)));
    sql("DELETE FROM SNAPSHOT");
    // The snapshot rows are gone, yet snapshot 11 still maps to branch 1: looking up the branch's
    // tip also cached the tip's branch, while snapshot 10 was never cached.
    assertEquals(branch(1), helper.getBranchId(snapshot(11)));
    assertNull(helper.getBranchId(snapshot(10)));
  }

  @Test
  public void unknownIdsGiveNullAndAMissingSnapshotIsNotCached() throws Exception
  {
    assertNull(helper.getLatestSnapshot(branch(5)));
    assertNull(helper.getBranchId(snapshot(50)));
    sql("INSERT INTO SNAPSHOT VALUES (50, 5)");
    assertEquals(branch(5), helper.getBranchId(snapshot(50)));
  }

  @Test
  public void failingDatabaseReachesTheCallerUnchecked()
  {
    System.setProperty(SnapshotFactory.URL_PROPERTY, "jdbc:h2:mem:broken;INIT=RUNSCRIPT FROM 'classpath:missing.sql'");
    assertEquals(TeamWorksException.class,
      assertThrows(TeamWorksRuntimeException.class, () -> helper.getBranchId(snapshot(10))).getCause().getClass());
    assertEquals(TeamWorksException.class,
      assertThrows(TeamWorksRuntimeException.class, () -> helper.getLatestSnapshot(branch(1))).getCause().getClass());
  }
}
