/*
 * Content mover result for saved content, pairing a content store result with the index of the ACS
 * request it came from. Both are final and set by the constructor. Status is always OK, and
 * process hands the object to the processor.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.client.content.internal.IContentMover;
import com.documentum.fc.client.content.internal.IContentMoverResultProcessor;
import com.documentum.fc.client.content.internal.IContentStoreResult;
import com.documentum.fc.common.DfException;

public class MoveSavedResult extends MoveResult
  implements IContentMover.SavedResult
{
  /**
   * Passes itself so the processor handles it as a saved result.
   */
  public void process(IContentMoverResultProcessor resultProcessor)
    throws DfException
  {
    resultProcessor.process(this);
  }

  public MoveSavedResult(IContentStoreResult result, int acsRequestIndex)
  {
    m_result = result;
    m_index = acsRequestIndex;
  }

  public IContentMover.Result.Status getStatus()
  {
    return IContentMover.Result.Status.OK;
  }

  public IContentStoreResult getContentStoreResult()
  {
    return m_result;
  }

  public int getAcsRequestIndex()
  {
    return m_index;
  }

  private final IContentStoreResult m_result;
  private final int m_index;
}
