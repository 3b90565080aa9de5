/*
 * Records an object id in the repository as one saved d2c_mass_create_queue object that holds it
 * in its doc_id attribute. The static addCreation builds the object from the session, sets the id
 * and calls save, which links the object, saves it and then applies the default ACL.
 */
package com.emc.d2.api.config.modules.massupdate;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.StopWatch;
import com.emc.d2.api.D2SysObject;
import com.emc.d2.api.config.D2Config;

import org.slf4j.Logger;

/**
 * represent d2c_mass_create_queue document object<br>
 * contains the object's id created in Mass Create Wizard
 */
public class D2cMassCreateQueue extends D2SysObject implements ID2cMassCreateQueue {
  private static final Logger LOG = C6Logger.getAPILogger(D2cMassCreateQueue.class);

  /**
   * Each call creates and saves a separate queue object, so passing the same id twice gives two
   * entries; the elapsed time is logged at debug level.
   */
  public static void addCreation(IDfSession session, IDfId objectId) throws DfException {
    StopWatch stopWatch = new StopWatch(true);
    ID2cMassCreateQueue muQueue = (ID2cMassCreateQueue)session.newObject(D2C_MASS_CREATE_QUEUE);
    muQueue.setDocId(objectId);
    muQueue.save();

    LOG.debug("Add Mass Create Queue object ({})", stopWatch);
  }

  @Override
  public void setDocId(IDfId objectId) throws DfException {
    setId(ATTR_DOC_ID, objectId);
  }

  @Override
  public IDfId getDocId() throws DfException {
    return getId(ATTR_DOC_ID);
  }

  @Override
  public void save() throws DfException {
    linkIfNew(D2C_MASS_CREATE_QUEUE);
    super.save();

    D2Config.setDefaultACL(this);
  }
}
