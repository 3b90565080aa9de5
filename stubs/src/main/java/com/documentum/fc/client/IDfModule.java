/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

/** Marks a class as a module (no members are called). */
public interface IDfModule {
}
