/*
 * Holds the branch key of one SNAPSHOT row; SnapshotFactory builds it from the BRANCH_ID column,
 * and it stays immutable.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

/**
 * A row of the SNAPSHOT table.
 */
public class Snapshot
{
  private final ID<POType.Branch> branchId;

  Snapshot(ID<POType.Branch> branchId)
  {
    this.branchId = branchId;
  }

  public ID<POType.Branch> getBranchId()
  {
    return branchId;
  }
}
