/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.acs.impl.inbound.write.content;

import com.documentum.fc.client.acs.internal.IAcsUrlCommand;
import com.documentum.fc.client.acs.internal.IDocbaseId;
import com.documentum.fc.common.IDfId;

/** What a content write through a transfer server is about; the stand-in only passes it along. */
public class ContentMetaData {
    public ContentMetaData(IAcsUrlCommand command, long length, long resourceForkLength, IDfId objectId, IDfId contentObjectId,
            IDfId formatId, IDfId storeId, String formatName, int pageNumber, String pageModifier, String objectName,
            String contentStorerExtraData, int partition, Boolean calculateHash, IDocbaseId docbaseId) {
    }
}
