package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;

/**
 * Reads branches from the same database as SnapshotFactory.
 */
public class BranchFactory
{
  private static final BranchFactory INSTANCE = new BranchFactory();

  public static BranchFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * The branch with this key, or null when there is none. With forUpdate the row is read with
   * SELECT ... FOR UPDATE.
   */
  public Branch findQuietlyByPrimaryKey(ID<POType.Branch> branchId, boolean forUpdate) throws TeamWorksException
  {
    String sql = "SELECT TIP_SNAPSHOT_ID FROM BRANCH WHERE BRANCH_ID = ?" + (forUpdate ? " FOR UPDATE" : "");
    Long tipSnapshotId = SnapshotFactory.findLong(sql, branchId);
    return tipSnapshotId == null ? null : new Branch(new ID<POType.Snapshot>(tipSnapshotId));
  }
}
