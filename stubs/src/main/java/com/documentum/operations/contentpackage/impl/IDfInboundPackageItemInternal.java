/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.operations.contentpackage.impl;

import com.documentum.fc.client.acs.impl.content.saver.IAcsProcessable;
import com.documentum.fc.client.acs.impl.content.saver.IAcsRequestSource;
import java.util.Iterator;

/** Transfer server work left after an operation (none without such a server). */
public interface IDfInboundPackageItemInternal {
    Iterator<IAcsRequestSource> getAcsRequestSourceIterator();
    Iterator<IAcsProcessable> getAcsProcessableIterator();
}
