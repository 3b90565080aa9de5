/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.acs.impl.inbound.write.request;

/** A write request to a content transfer server; the stand-in has none to give. */
public class AcsWriteRequestBean {
}
