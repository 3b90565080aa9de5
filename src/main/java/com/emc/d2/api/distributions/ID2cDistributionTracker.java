/*
 * Declares the contract for a repository object that tracks a document distribution. It extends
 * the sysobject interface with constants for the object type name, the XML element names of its
 * content, the names of its user and document relations and the status codes those relations
 * carry. It also adds methods to build and read the XML content and recipient lists, manage
 * recipient relations, record document versions, mail users, and change or lock the tracker's
 * state.
 */
package com.emc.d2.api.distributions;

import com.documentum.fc.client.IDfRelation;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.modules.distribution.ID2DistributionConfig;

import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

public interface ID2cDistributionTracker
  extends IDfSysObject
{
  public static final String D2C_DISTRIBUTION_TRACKER = "d2c_distribution_tracker";
  public static final String XML_ROOT = "distribution";
  public static final String XML_EMAILS = "e-mails";
  public static final String XML_RECIPIENTS = "recipients";
  public static final String XML_RECIPIENT = "recipient";
  public static final String REL_DIST_TRACKER_USER = "D2_DIST_TRACKER_USER";
  public static final String REL_DIST_TRACKER_DOCUMENT = "D2_DIST_TRACKER_DOCUMENT";
  /**
   * Document-relation status codes are numeric strings from 10 to 13, except the finished state,
   * which is the text Finished.
   */
  public static final String STATUS_REL_DOCUMENT_IN_PREPARATION = "10";
  public static final String STATUS_REL_DOCUMENT_IN_PROGRESS = "11";
  public static final String STATUS_REL_DOCUMENT_STOPPED = "12";
  public static final String STATUS_REL_DOCUMENT_UPDATE_IN_PROGRESS = "13";
  public static final String STATUS_REL_DOCUMENT_FINISHED = "Finished";
  public static final String STATUS_REL_USER_INVALID_ADDRESS = "Invalid address";
  /**
   * User-relation status codes run from 0 to 4 as strings, while the invalid-address status above
   * is plain text rather than a code.
   */
  public static final String STATUS_REL_USER_IN_PREPARATION = "0";
  public static final String STATUS_REL_USER_SENT = "1";
  public static final String STATUS_REL_USER_REJECTED = "2";
  public static final String STATUS_REL_USER_ACCEPTED = "3";
  public static final String STATUS_REL_USER_NO_ACCESS_PERMISSION = "4";
  /**
   * Filled by an instance initializer of an anonymous ArrayList subclass with the five user codes
   * 0 to 4, so the Invalid address status is not in it.
   */
  public static final List m_distributionuserstatus = new ArrayList()
  {
    {
      add("0");
      add("1");
      add("2");
      add("3");
      add("4");
    }
  };

  public static final String ATTR_CONFIG_NAME = "config_name";
  public static final String COL_DISTRIBUTION_STATE = "distribution_state";
  /**
   * Holds only the codes 10, 11 and 12, so the update-in-progress code 13 and Finished are absent
   * from it.
   */
  public static final List m_distributionstatus = new ArrayList()
  {
    {
      add("10");
      add("11");
      add("12");
    }
  };

  @Override
  public abstract void save()
    throws DfException;

  public abstract void initXmlContent()
    throws DfException;

  public abstract XmlNode getXmlContent()
    throws DfException;

  public abstract List<String> getRecipientsList()
    throws DfException;

  @Override
  public abstract boolean fetch(String typeName)
    throws DfException;

  public abstract void setXmlRecipients(List recipients)
    throws DfException;

  public abstract void initRecipientsRelation()
    throws DfException;

  public abstract void changeUserRelationState(String state)
    throws DfException;

  /**
   * The two-argument overloads take their arguments in opposite orders, user then state here but
   * state then id below; since both are strings here, a call with swapped arguments still
   * compiles.
   */
  public abstract void changeUserRelationState(String user, String state)
    throws DfException;

  public abstract void changeUserRelationState(String state, IDfId userId)
    throws DfException;

  public abstract void fixDocumentVersion(IDfId documentId, String version)
    throws DfException;

  public abstract void fixDocumentVersion(IDfSysObject document)
    throws DfException;

  public abstract void sendMail(String user)
    throws DfException, MessagingException;

  public abstract IDfSysObject getDocument()
    throws DfException;

  public abstract ID2DistributionConfig getDistributionConfig()
    throws DfException;

  public abstract void changeTrackerStatus(String status)
    throws DfException;

  public abstract List<String> getNewRecipientsList()
    throws DfException;

  public abstract IDfRelation getRecipientRelation()
    throws DfException;

  public abstract boolean isInUpdate()
    throws DfException;

  public abstract void lockForUpdate()
    throws DfException;

  public abstract void unLockFromUpdate()
    throws DfException;
}
