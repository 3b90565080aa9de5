/*
 * Content mover result for parked content, holding the parked content info, a content hash string
 * and the index of the ACS request it came from. All three are final and set once by the
 * constructor. Status is always OK, so this type never reports a failure.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.client.content.internal.IContentMover;
import com.documentum.fc.client.content.internal.IContentMoverResultProcessor;
import com.documentum.fc.client.content.internal.IParkedContentInfo;
import com.documentum.fc.common.DfException;

public class MoveParkedResult extends MoveResult
  implements IContentMover.ParkedResult
{
  public MoveParkedResult(IParkedContentInfo parkedContentInfo,
                          String strContentHashInfo, int acsRequestIndex)
  {
    m_dataHash = strContentHashInfo;
    m_parkedInfo = parkedContentInfo;
    m_index = acsRequestIndex;
  }

  /**
   * Hands itself to the processor as a parked result.
   */
  public void process(IContentMoverResultProcessor resultProcessor)
    throws DfException
  {
    resultProcessor.process(this);
  }

  public IParkedContentInfo getParkedContentInfo()
  {
    return m_parkedInfo;
  }

  public IContentMover.Result.Status getStatus()
  {
    return IContentMover.Result.Status.OK;
  }

  public String getContentHash()
  {
    return m_dataHash;
  }

  /**
   * Index of the ACS request that produced this result, as given to the constructor.
   */
  public int getAcsRequestIndex()
  {
    return m_index;
  }

  private final IParkedContentInfo m_parkedInfo;
  private final String m_dataHash;
  private final int m_index;
}
