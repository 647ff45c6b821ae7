package com.alvilin.client.persistence.common;

public interface SnapshotHelper
{
  /**
   * The branch that the snapshot belongs to, or null when there is no such snapshot.
   */
  ID<POType.Branch> getBranchId(ID<POType.Snapshot> snapshotId);

  /**
   * The tip snapshot of the branch, or null when there is no such branch.
   */
  ID<POType.Snapshot> getLatestSnapshot(ID<POType.Branch> branchId);

  void resetCache();
}
