/*
 * Caches which branch each snapshot belongs to, in a map shared by all three methods. getBranchId
 * answers from the map when it can and otherwise loads the snapshot and stores its branch.
 * getLatestSnapshot loads a branch, returns its tip snapshot and records that pair, so a later
 * getBranchId for the tip needs no load. resetCache empties the map. Checked persistence errors
 * become runtime exceptions.
 */
package com.alvilin.client.persistence;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.SnapshotHelper;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TeamWorksRuntimeException;

import java.util.Map;

public class DefaultSnapshotHelper implements SnapshotHelper
{
  private Map<ID<POType.Snapshot>,ID<POType.Branch>> map = CollectionsFactory.newConcurrentHashMap();

  public ID<POType.Branch> getBranchId(ID<POType.Snapshot> snapshotId)
  {
    ID<POType.Branch> cachedBranchId = map.get(snapshotId);
    if (cachedBranchId == null)
    {
      try
      {
        Snapshot snapshot = SnapshotFactory.getInstance().findQuietlyByPrimaryKey(snapshotId);
        if (snapshot == null)
        {
          // An unknown snapshot is not cached, so every later call for it queries again.
          return null;
        }
        ID<POType.Branch> branchId = snapshot.getBranchId();
        map.put(snapshotId, branchId);
        return branchId;
      }
      catch (TeamWorksException e)
      {
        throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
      }
    }
    else
      return cachedBranchId;
  }

  public ID<POType.Snapshot> getLatestSnapshot(ID<POType.Branch> branchId)
  {
    try
    {
      Branch branch = BranchFactory.getInstance().findQuietlyByPrimaryKey(branchId, false);
      if (branch == null)
      {
        return null;
      }
      ID<POType.Snapshot> tipSnapshotId = branch.getTipSnapshotId();
      map.put(tipSnapshotId, branchId);
      return tipSnapshotId;
    }
    catch (TeamWorksException e)
    {
      throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
    }
  }

  /**
   * Clearing is the only way to drop entries, including pairs that are no longer current.
   */
  public void resetCache()
  {
    synchronized (map)
    {
      map.clear();
    }
  }
}
