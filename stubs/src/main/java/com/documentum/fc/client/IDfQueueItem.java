/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;

public interface IDfQueueItem extends IDfPersistentObject {
    String getName() throws DfException;
    IDfId getStamp() throws DfException;
    IDfId getItemId() throws DfException;
    String getItemType() throws DfException;
    String getEvent() throws DfException;
    int getPriority() throws DfException;
    IDfId getRouterId() throws DfException;
    String getSentBy() throws DfException;
    String getDequeuedBy() throws DfException;
    IDfTime getDueDate() throws DfException;
    String getSupervisorName() throws DfException;
    String getTaskName() throws DfException;
    String getTaskNumber() throws DfException;
    String getTaskState() throws DfException;
    String getTaskSubject() throws DfException;
    boolean isDeleteFlag() throws DfException;
    IDfWorkitem getWorkitem() throws DfException;
}
