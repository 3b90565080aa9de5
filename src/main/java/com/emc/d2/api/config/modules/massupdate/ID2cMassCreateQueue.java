package com.emc.d2.api.config.modules.massupdate;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;

/**
 * Define d2c_mass_create_queue document object
 */
public interface ID2cMassCreateQueue {

  /** Name of the document D2c mass create queue */
  String D2C_MASS_CREATE_QUEUE = "d2c_mass_create_queue";
  /** Name of the attribute doc_id */
  String ATTR_DOC_ID = "doc_id";

  /**
   * Retrieve the id of the document
   * 
   * @return ID of the document
   * @throws DfException can be thrown by the services
   */
  IDfId getDocId() throws DfException;

  /**
   * Set the id of the document for insertion in the queue
   * 
   * @param value IDfId - document id
   * @throws DfException can be thrown by the services
   */
  void setDocId(IDfId value) throws DfException;

  /**
   * Save the document D2c mass create queue information
   * 
   * @throws DfException can be thrown by the services
   */
  void save() throws DfException;

  /**
   * Remove object from the repository
   * 
   * @throws DfException can be thrown by the services
   */
  void destroy() throws DfException;

}
