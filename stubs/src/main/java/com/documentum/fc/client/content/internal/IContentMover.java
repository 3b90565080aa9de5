/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content.internal;

import com.documentum.fc.common.DfException;

/** Moves the content of an inbound package item; its result says where the content now is. */
public interface IContentMover {
    Result transfer(IContentMoverData data) throws DfException;

    interface Result {
        enum Status { OK }
        void process(IContentMoverResultProcessor processor) throws DfException;
    }

    /** The content is a local file. */
    interface LocalResult extends Result {
        String getFilePath();
    }

    /** A transfer server stored the content. */
    interface SavedResult extends Result {}

    /** A transfer server parked the content. */
    interface ParkedResult extends Result {}
}
