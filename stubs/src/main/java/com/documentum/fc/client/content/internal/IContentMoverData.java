/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content.internal;

import com.documentum.fc.client.acs.IDfAcsContentRequest;

/** What a content mover is asked to move; the transfer server requests (none without such a server). */
public interface IContentMoverData {
    IDfAcsContentRequest[] getAcsRequests();
}
