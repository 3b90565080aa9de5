/*
 * Content mover result for content moved to local files, holding the content file path and a
 * resource fork path fixed at construction. The processor receives it through process, and its
 * status is always OK.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.client.content.internal.IContentMover;
import com.documentum.fc.client.content.internal.IContentMoverResultProcessor;
import com.documentum.fc.common.DfException;

public class MoveLocalResult extends MoveResult
  implements IContentMover.LocalResult
{
  private String m_filePath;
  private String m_resourceForkPath;

  public MoveLocalResult(String strContentFilePath,
                         String strMacResourceForkFilePath)
  {
    m_filePath = strContentFilePath;
    m_resourceForkPath = strMacResourceForkFilePath;
  }

  /**
   * Passes itself so the processor handles it as a local result.
   */
  public void process(IContentMoverResultProcessor resultProcessor)
    throws DfException
  {
    resultProcessor.process(this);
  }

  public IContentMover.Result.Status getStatus()
  {
    return IContentMover.Result.Status.OK;
  }

  public String getFilePath()
  {
    return m_filePath;
  }

  public String getResourceForkPath()
  {
    return m_resourceForkPath;
  }
}
