/*
 * Builds a database with one branch and two snapshots, points SnapshotFactory at it through the
 * system property, then prints a snapshot's branch, the branch's tip, an unknown snapshot and a
 * lookup made after the cache is cleared.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Runs DefaultSnapshotHelper on an in-memory H2 database that holds one branch with two snapshots.
 */
public class SnapshotHelperExample
{
  public static void main(String[] args) throws Exception
  {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database after the setup connection closes, so the
    // helper later sees the inserted rows.
    String url = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
    System.setProperty(SnapshotFactory.URL_PROPERTY, url);
    try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement())
    {
      statement.executeUpdate("INSERT INTO BRANCH VALUES (1, 11)");
      statement.executeUpdate("INSERT INTO SNAPSHOT VALUES (10, 1), (11, 1)");
    }
    DefaultSnapshotHelper helper = new DefaultSnapshotHelper();
    System.out.println("branch of snapshot 10: " + helper.getBranchId(new ID<POType.Snapshot>(10)));
    System.out.println("latest snapshot of branch 1: " + helper.getLatestSnapshot(new ID<POType.Branch>(1)));
    // Snapshot 12 has no row, so this prints null.
    System.out.println("branch of snapshot 12: " + helper.getBranchId(new ID<POType.Snapshot>(12)));
    helper.resetCache();
    System.out.println("branch of snapshot 11 after resetCache: " + helper.getBranchId(new ID<POType.Snapshot>(11)));
  }
}
