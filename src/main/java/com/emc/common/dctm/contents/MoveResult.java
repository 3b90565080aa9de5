/*
 * Abstract base of the move results; each subclass implements process to hand itself to the
 * processor.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.client.content.internal.IContentMover;
import com.documentum.fc.client.content.internal.IContentMoverResultProcessor;
import com.documentum.fc.common.DfException;

public abstract class MoveResult
  implements IContentMover.Result
{
  public MoveResult()
  {
  }

  public abstract void process(IContentMoverResultProcessor processor)
    throws DfException;
}
