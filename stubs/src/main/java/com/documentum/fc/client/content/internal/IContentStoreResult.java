/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.content.internal;

/** The answer of a transfer server that stored a content. */
public interface IContentStoreResult {
}
