/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

public class DfDocument extends DfSysObject implements IDfDocument {
}
