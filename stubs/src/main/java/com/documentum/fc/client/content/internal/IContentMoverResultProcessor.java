/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content.internal;

import com.documentum.fc.common.DfException;

public interface IContentMoverResultProcessor {
    void process(IContentMover.LocalResult result) throws DfException;
    void process(IContentMover.SavedResult result) throws DfException;
    void process(IContentMover.ParkedResult result) throws DfException;
}
