/*
 * Holds the tip snapshot key of one BRANCH row; BranchFactory builds it from the TIP_SNAPSHOT_ID
 * column and it never changes afterwards.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

/**
 * A row of the BRANCH table.
 */
public class Branch
{
  private final ID<POType.Snapshot> tipSnapshotId;

  Branch(ID<POType.Snapshot> tipSnapshotId)
  {
    this.tipSnapshotId = tipSnapshotId;
  }

  public ID<POType.Snapshot> getTipSnapshotId()
  {
    return tipSnapshotId;
  }
}
