/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content.internal;

/** Where a transfer server parked a content. */
public interface IParkedContentInfo {
}
