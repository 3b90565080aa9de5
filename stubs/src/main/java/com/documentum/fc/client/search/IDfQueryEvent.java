/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search;

/** A change of the status of a search. */
public interface IDfQueryEvent {
}
