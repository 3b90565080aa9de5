package com.emc.d2.api.utils;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfAssembly;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfVirtualDocument;
import com.documentum.fc.client.IDfVirtualDocumentNode;
import com.documentum.fc.common.DfDocbaseConstants;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfAdminSysObject;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.d2.api.config.modules.audit.D2AuditConfig;
import com.emc.d2.api.methods.D2CoreMethod;
import com.emc.d2.api.methods.D2Method;
import com.emc.d2.api.vd.D2cCancelCheckout;
import com.emc.d2.api.vd.ID2cCancelCheckout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.TreeBidiMap;
import org.slf4j.Logger;

/**
 * Utility methods for virtual documents and snapshots.
 */
public final class D2VDUtil {
	private static final Logger LOG = C6Logger.getAPILogger(D2VDUtil.class.getName());

	/** Snapshot type. */
	public static final String D2C_SNAPSHOT = "d2c_snapshot";

	/**
	 * Constant to add a new node in a snapshot one level below the selected node, after its last descendant.
	 */
	public static final int SNAPSHOT_INSERT_INTO = 0;

	/** Constant to add a new node in a snapshot just before the selected node. */
	public static final int SNAPSHOT_INSERT_BEFORE = -1;

	/** Constant to add a new node in a snapshot after the selected node and its descendants. */
	public static final int SNAPSHOT_INSERT_AFTER = +1;

	/**
	 * A boolean indicating whether a virtual document should be converted to simple document during VD cancelcheckout.
	 */
	private static final String cancelCheckoutVdConversionToSimpleDoc = D2fsProperties.getProperty("cancelCheckoutVdConversionToSimpleDoc");

	/**
	 * Validate the checkin operation, it removes the "_VD_" and "_ExplicitCheckout_" marks. When a new version is
	 * created from a virtual document checkout, the saved checkout state is restored first.
	 * 
	 * @param sysObject
	 *        Working copy of the file.
	 * @param sameVersion
	 *        {@code true} to not change version, {@code false} for a new version.
	 * @throws DfException
	 *         When an error occurs.
	 */
	public static void checkin(IDfSysObject sysObject, boolean sameVersion) throws DfException {
		// Both marks are read before restore and destroy run, so later steps act on the state at
		// entry.
		boolean isCheckoutVd = sysObject.findString(DfDocbaseConstants.R_VERSION_LABEL, "_VD_") != -1;
		boolean isExplicitCheckoutVd = sysObject.findString(DfDocbaseConstants.R_VERSION_LABEL, "_ExplicitCheckout_") != -1;

		ID2cCancelCheckout cancelCheckout = new D2cCancelCheckout(sysObject);
		// The saved checkout state is restored only when a new version is made from a virtual
		// document checkout. A same-version checkin skips it.
		if ((!sameVersion) && (isCheckoutVd)) {
			cancelCheckout.restore();

			// The object is converted to a simple document only when the property is "true" (any
			// case) and it has no children.
			if ("true".equalsIgnoreCase(cancelCheckoutVdConversionToSimpleDoc) && sysObject.getLinkCount() == 0) {
				DfAdminSysObject admin = new DfAdminSysObject(sysObject);
				sysObject.setIsVirtualDocument(false);
				admin.saveLock();
			}
		}

		// Destroy
		cancelCheckout.destroy();

		// Remove the "_VD_" mark.
		if (isCheckoutVd) {
			sysObject.unmark("_VD_");
			// saveLock keeps the object checked out after the mark is removed, so the checkin flow
			// that follows still holds the lock.
			sysObject.saveLock();
		}

		// Remove the "_ExplicitCheckout_" mark.
		if (isExplicitCheckoutVd) {
			sysObject.unmark("_ExplicitCheckout_");
			sysObject.saveLock();
		}
	}

	/**
	 * Convert simple document into virtual document or the contrary.
	 * 
	 * @param sysObject
	 *        A dm_sysObject or inherited.
	 * @param state
	 *        {@code true} to convert to virtual document or {@code false}.
	 * @throws DfException
	 *         When an error occurs.
	 */
	public static void convertToVD(IDfSysObject sysObject, boolean state) throws DfException {
		if ((state) && (!sysObject.isVirtualDocument())) {
			sysObject.setIsVirtualDocument(true);
		} else if (((!state) && sysObject.isVirtualDocument())) {
			sysObject.setIsVirtualDocument(false);
		}

		// The object is saved and audited only when something is pending. If the flag was already
		// in the requested state and nothing else changed, neither happens. An object dirty from
		// other changes is audited with the requested state.
		if (sysObject.isDirty()) {
			sysObject.saveLock();
			// Audit the conversion
			if (state) {
				D2AuditConfig.apply(sysObject, "d2_vd_convert_to_vd", null, null, null, null, null);
			} else {
				D2AuditConfig.apply(sysObject, "d2_vd_convert_to_simple_doc", null, null, null, null, null);
			}

		}

	}

	/**
	 * Copy virtual document childs from one VD to another.
	 * 
	 * @param newSysObject
	 *        IDfSysObject – the new virtual document sysobject to which to add nodes
	 * @param sysObject
	 *        IDfSysObject – the virtual document sysobject from which to copy nodes
	 * @throws DfException
	 *         When an error occurs.
	 * @see IDfVirtualDocument#getRootNode()
	 */
	public static void copyVdChilds(IDfSysObject newSysObject, IDfSysObject sysObject) throws DfException {
		// Pending changes are saved before checkout so they are not held back with the checkout
		// edits.
		if (newSysObject.isDirty()) {
			newSysObject.save();
		}
		newSysObject.checkout();

		// The flag must be set and saved before asVirtualDocument is called on the new object.
		newSysObject.setIsVirtualDocument(true);
		newSysObject.saveLock();

		IDfVirtualDocument vDoc = sysObject.asVirtualDocument(DfDocbaseConstants.CURRENT, false);
		IDfVirtualDocument newVDoc = newSysObject.asVirtualDocument(DfDocbaseConstants.CURRENT, false);
		IDfVirtualDocumentNode nodeRoot = vDoc.getRootNode();
		IDfVirtualDocumentNode newNodeRoot = newVDoc.getRootNode();

		int nbChilds = nodeRoot.getChildCount();
		// Children are walked from last to first because each one is added with a null
		// insert-after node, which puts it first under the root. Each later insert pushes the
		// earlier ones down, so the copy keeps the source order.
		for (int i = nbChilds - 1; i >= 0; i--) {
			IDfVirtualDocumentNode currentNode = nodeRoot.getChild(i);

			try { 
				newVDoc.addNode(newNodeRoot, null, currentNode.getChronId(), null, false, false); 
			} catch (DfException e) { 
				// DM_SYSOBJECT_E_TOOMANY_INSERTP: save the pending inserts and retry
				if (e.getMessageId().equals("DM_SYSOBJECT_E_TOOMANY_INSERTP")) { 
					// saveLock writes the pending inserts but keeps the checkout lock. The retry
					// runs only once: a second failure propagates, as does any other message id.
					newSysObject.saveLock(); 
					newVDoc.addNode(newNodeRoot, null, currentNode.getChronId(), null, false, false); 
				} else { 
					throw e; 
				} 
			}
		}

		// A plain save, unlike saveLock, releases the lock taken by the checkout above.
		newSysObject.save();
	}

	/**
	 * Create a snapshot of a virtual document.<br>
	 * <ul>
	 * <li>create and link snapshot.</li>
	 * <li>add all document (CURRENT version) in assembly node</li>
	 * </ul>
	 * 
	 * @param sysObject
	 *        A dm_sysObject or inherited.
	 * @param description
	 *        The description for snapshot.
	 * @return The snapshot, or {@code null} if the virtual document has no children.
	 * @throws DfException
	 *         When an error occurs.
	 * @see D2Method
	 * @see D2CoreMethod
	 */
	public static IDfSysObject createSnapshot(IDfSysObject sysObject, String description) throws DfException {
		return createSnapshot(sysObject, description, null);
	}

	/**
	 * Create a snapshot of a virtual document.<br>
	 * <ul>
	 * <li>create and link snapshot.</li>
	 * <li>add all document (bound version) in assembly node</li>
	 * </ul>
	 * 
	 * @param sysObject
	 *        A dm_sysObject or inherited.
	 * @param description
	 *        The description for snapshot.
	 * @param bindingLabel
	 *        The version label to bind children to, CURRENT when {@code null} or empty.
	 * @return The snapshot, or {@code null} if the virtual document has no children.
	 * @throws DfException
	 *         When an error occurs.
	 */
	public static IDfSysObject createSnapshot(IDfSysObject sysObject, String description, String bindingLabel) throws DfException {
		IDfSysObject result = null;

		IDfVirtualDocument vDoc = sysObject.asVirtualDocument(DfDocbaseConstants.CURRENT, false);

		// An empty virtual document returns null before anything is created in the repository.
		if (vDoc.getRootNode().getChildCount() == 0) {
			return result;
		}

		IDfSession session = sysObject.getSession();
		IDfSessionManager sessionManager = session.getSessionManager();

		// Create snapshot in docbase
		result = (IDfSysObject) session.newObject(D2C_SNAPSHOT);
		result.setObjectName(sysObject.getObjectName());
		result.setTitle(description);

		IDfFolder folder = (IDfFolder) session.getObject(sysObject.getFolderId(0));

		boolean isFolderSecurity = DfSessionUtil.isFolderSecurity(session);

		// Link by default in the same folder, but be sure you will be able to create document in this folder.
		if ((!isFolderSecurity) || ((isFolderSecurity) && (folder.getPermit() >= IDfACL.DF_PERMIT_WRITE))) {
			// The snapshot is linked into the source's first folder. Under folder security this
			// happens only with at least write permit on that folder; otherwise it is saved
			// without this link.
			result.link(sysObject.getFolderId(0).toString());
		}

		// Save and get ID to compute the new assembly
		result.save();

		IDfCollection col = null;

		// By default the label is CURRENT, a custom binding label can be given instead
		String versionBindingLabel = ((null != bindingLabel) && (!bindingLabel.isEmpty()) ? bindingLabel : "CURRENT");
		// Each descendant is bound to the version carrying this label. The label is placed inside
		// quotes in the DQL qualification.
		try {
			col = result.assemble(sysObject.getObjectId(), 0, "dm_sysobject(all) IN DOCUMENT ID ('" + sysObject.getObjectId()
				+ "') DESCEND with any r_version_label = '" + versionBindingLabel + "'", null);
			// A single next() on the collection returned by assemble is all that is read. The
			// collection is closed in the finally block even if the ACL handling fails.
			col.next();
			IDfACL dfACL = sysObject.getACL();
			LOG.info("{}", result.getObjectId());
			LOG.info("{}", dfACL.getDomain());
			LOG.info("{}", sysObject.getACL().getObjectName());
			// The source ACL is copied by domain and name only when it is not internal. Otherwise
			// the snapshot keeps the ACL it received when it was created.
			if (!dfACL.isInternal()) {
				result.setACLDomain(sysObject.getACLDomain());
				result.setACLName(sysObject.getACLName());
				
			}
			result.save();

		} finally {
			if (col != null) {
				col.close();
			}
		}

		// Commit transaction
		if (sessionManager == null) {
			// Without a session manager, the session's own transaction is committed. Either way
			// the commit comes before the method below is started with the snapshot id.
			if (session.isTransactionActive()) {
				session.commitTrans();
			}
		} else {
			if (sessionManager.isTransactionActive()) {
				sessionManager.commitTransaction();
			}
		}

		StopWatch stopWatch = new StopWatch(true);

		Map arguments = new HashMap();
		arguments.put("-id", result.getObjectId());
		arguments.put("-create", Boolean.TRUE);
		// The snapshot id and the create flag are passed as method arguments.
		D2Method.start(session, D2CoreMethod.class, arguments);

		LOG.info("Call method {}", stopWatch);

		// Refresh in memory
		result.fetch(null);

		// Audit d2_vd_create_snapshot
		D2AuditConfig.apply(sysObject, "d2_vd_create_snapshot", null, null, null, null, null);

		return result;
	}

	/**
	 * Check if an attached link will be redundant or recursive or not
	 * 
	 * @param parentDocument
	 *        The parent
	 * @param documentToAdd
	 *        The document to add on the parent
	 * @return true if an attached link will be redundant or recursive
	 * @throws DfException
	 *         When an error occurs.
	 */
	public static boolean isCyclicRedundancy(IDfSysObject parentDocument, IDfSysObject documentToAdd) throws DfException {
		boolean result = false;

		IDfQuery query = new DfQuery();
		IDfCollection col = null;


		IDfSession session = documentToAdd.getSession();

		try {
			// Links are compared on i_chronicle_id, the DQL below fetches the i_chronicle_id
			// of all descendants of the document to add
			IDfId parentId = parentDocument.getChronicleId();
			IDfId documentToAddId = documentToAdd.getChronicleId();

			IDfSysObject currentDocumentToAdd = null;

			// Cycles are tested on the CURRENT version. A query without (all) returns only CURRENT
			// versions, so another version is replaced by the CURRENT one of the same chronicle.
			if(documentToAdd.findString(DfDocbaseConstants.R_VERSION_LABEL,DfDocbaseConstants.CURRENT) != -1) {
				currentDocumentToAdd = documentToAdd;
			} else {
				currentDocumentToAdd = (IDfSysObject)session.getObjectByQualification("dm_sysobject where i_chronicle_id='" + documentToAddId + "'");
			}

			if(parentId.equals(documentToAddId)) {
				result = true;
			} else {
				// A document that is not virtual has no descendants, so only the identity test
				// above applies.
				if(currentDocumentToAdd.isVirtualDocument()) {
					StringBuffer dql = new StringBuffer();
					dql.append("select i_chronicle_id from dm_sysobject(all) in document id('");
					dql.append(currentDocumentToAdd.getObjectId());
					dql.append("') descend with any r_version_label = 'CURRENT'");

					query.setDQL(dql.toString());
					col = query.execute(session, IDfQuery.READ_QUERY);

					while (col.next()) {
						IDfId currentChronId = col.getId(DfDocbaseConstants.I_CHRONICLE_ID);

						// Chronicle ids are compared, so any version of the parent among the
						// descendants counts as a cycle.
						if (currentChronId.equals(parentId)) {
							result = true;
							break;
						}
					}

				}
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}

		return result;
	}

	/**
	 * Attach right object to the right snapshot into a book.
	 * 
	 * @param session
	 *        IDfSession – The session in which to operate.
	 * @param assemblyDestId
	 *        IDfId – Destination assembly according to the iMode you wish to use.
	 * @param toAddId
	 *        IDfId - Object ID of the dm_sysObject to add.
	 * @param iMode
	 *        int – Direction from assemblyDestId indicating where the component should be added. One of
	 *        SNAPSHOT_INSERT_INTO, SNAPSHOT_INSERT_BEFORE, or SNAPSHOT_INSERT_AFTER.<br>
	 *        <ul>
	 *        <li>MOVE_BEFORE : Assembly node will be inserted between the previous and the current assembly nodes
	 *        positions, at the same depth.</li>
	 *        <li>MOVE_AFTER : Assembly node will be inserted after the current assembly node and its descendants, at
	 *        the same depth.</li>
	 *        <li>MOVE_INTO : Assembly node will be inserted one level below the current assembly node, after its
	 *        descendants.</li>
	 *        </ul>
	 * @return The new assembly.
	 * @throws DfException
	 *         When an error occurs.
	 */
	public static IDfAssembly addSysObjectToSnapshot(IDfSession session, IDfId assemblyDestId, IDfId toAddId, int iMode) throws DfException {

		// Load references objects
		IDfAssembly assemblyDest = (IDfAssembly) session.getObject(assemblyDestId);
		IDfSysObject toAdd = (IDfSysObject) session.getObject(toAddId);

		// Default tree resource are the selection
		IDfAssembly assemblyAddAfter = assemblyDest;
		IDfAssembly assemblyAddBefore = null;

		// Book id
		IDfId bookId = assemblyDest.getBookId();

		// Parent values
		int iParentDepth = assemblyDest.getDepth();

		// Order and parent id are use to compute path
		int iNewDepth = 0;
		double dNewOrder = 0;
		IDfId newParentId = null;	
		String sNewPath = "";	

		// Any value equal to 0 is INTO, any positive value is AFTER and any negative value is
		// BEFORE. INTO and AFTER compute the same order number, after the selection's last
		// descendant, and differ only in depth and parent.
		if (iMode == SNAPSHOT_INSERT_INTO) { // MOVE_INTO
			List listDescendants = getDescendantsAssembliesId(assemblyDest);
			if ((listDescendants != null) && (listDescendants.size() > 0)) {
				assemblyAddAfter = (IDfAssembly) session.getObject((IDfId) listDescendants.get(listDescendants.size() - 1));
			} else {
				assemblyAddAfter = assemblyDest;
			}

			// Search next assembly after selection and descendants
			assemblyAddBefore = getNextAssembly(assemblyAddAfter);

			if (assemblyAddBefore == null) {
				IDfAssembly assemblyMax = (IDfAssembly) session.getObjectByQualification("dm_assembly where book_id='"
					+ bookId.getId() + "' order by order_no desc");
				// With no row after the insertion point, the node goes 1000 past the highest
				// order_no in the book. For example, a maximum of 3000.0 gives 4000.0.
				dNewOrder = assemblyMax.getOrderNumber() + 1000.0;
			} else {
				// The new node goes halfway between its neighbours, e.g. 1000 and 2000 give 1500.
				// Repeated inserts at the same spot halve the gap each time: 500, 250, 125 ...
				dNewOrder = (assemblyAddBefore.getOrderNumber() + assemblyAddAfter.getOrderNumber()) / 2;
			}

			// A child is one level deeper, and its parent_id is the component of the selected node
			// rather than the assembly id. getAssemblyPath looks up parents by that component id.
			iNewDepth = iParentDepth + 1;
			newParentId = assemblyDest.getComponentId();	
		} else if (iMode > SNAPSHOT_INSERT_INTO) { // MOVE_AFTER
			List listDescendants = getDescendantsAssembliesId(assemblyDest);
			if ((listDescendants != null) && (listDescendants.size() > 0)) {
				assemblyAddAfter = (IDfAssembly) session.getObject((IDfId) listDescendants.get(listDescendants.size() - 1));
			} else {
				assemblyAddAfter = assemblyDest;
			}

			// Search next assembly after selection and descendants
			assemblyAddBefore = getNextAssembly(assemblyAddAfter);

			if (assemblyAddBefore == null) {
				IDfAssembly assemblyMax = (IDfAssembly) session.getObjectByQualification("dm_assembly where book_id='"
					+ bookId.getId() + "' order by order_no desc");
				dNewOrder = assemblyMax.getOrderNumber() + 1000.0;
			} else {
				dNewOrder = (assemblyAddBefore.getOrderNumber() + assemblyAddAfter.getOrderNumber()) / 2;
			}

			// AFTER places a sibling, so it takes the selection's depth and parent.
			iNewDepth = iParentDepth;
			newParentId = assemblyDest.getParentId();
		} else if (iMode < SNAPSHOT_INSERT_INTO) { // MOVE_BEFORE
			// Search previous assembly before selection
			assemblyAddBefore = assemblyDest;
			// BEFORE places the node between the selection and the row just before it in order_no,
			// at the selection's depth.
			assemblyAddAfter = getPreviousAssembly(assemblyAddBefore);

			// With no earlier row in the book, the new node gets order number 0. getFirstAssembly
			// matches that value.
			if (assemblyAddAfter == null) {
				//  No previous assembly
				dNewOrder = 0;
			} else {
				dNewOrder = (assemblyAddBefore.getOrderNumber() + assemblyAddAfter.getOrderNumber()) / 2;
			}

			iNewDepth = iParentDepth;
			newParentId = assemblyDest.getParentId();
		}		

		// Create new assembly into snapshot
		IDfAssembly assembly = (IDfAssembly) session.newObject(DfDocbaseConstants.DM_ASSEMBLY);
		assembly.setBookId(bookId);
		assembly.setParentId(newParentId);
		assembly.setComponentId(toAdd.getObjectId());		
		assembly.setComponentChronicleId(toAdd.getChronicleId());		
		assembly.setDepth(iNewDepth);
		assembly.setOrderNumber(dNewOrder);
		// The node is stored before its path is computed, and the path is written in a second
		// save.
		assembly.save();

		// Compute path
		assembly.setString("path_name", getAssemblyPath(assembly, DfDocbaseConstants.OBJECT_NAME, "/"));

		assembly.save();

		// Force r_modified value
		IDfSysObject book = (IDfSysObject) session.getObject(bookId);
		book.save();

		LOG.info("BOOK ID: {}", bookId);
		LOG.info("PARENT ID: {}", newParentId);
		LOG.info("COMPONENT ID: {}", toAdd.getObjectId());
		LOG.info("DEPTH: {}", Integer.toString(iNewDepth));
		LOG.info("ORDER: {}", Double.toString(dNewOrder));
		LOG.info("NEW PATH: {}", sNewPath);

		return assembly;
	}

	/**
	 * Remove the right snapshot from a book and all its descendants nodes.
	 * 
	 * @param session
	 *        The session.
	 * @param assemblyId
	 *        The assembly to delete thanks to its r_object_id.
	 * @throws DfException
	 *         When an error occurs.
	 */
	public static void removeFromSnapshot(IDfSession session, IDfId assemblyId) throws DfException {
		// Updating path is useless cause all assemblies will destroyed
		// Select descendants assemblies
		IDfAssembly assembly = (IDfAssembly) session.getObject(assemblyId);
		IDfId bookId = assembly.getBookId();

		List listDescendants = getDescendantsAssembliesId(assembly);
		// Descendant ids are collected before anything is destroyed, then the descendants are
		// removed before the node itself.
		if ((listDescendants != null) && (listDescendants.size() > 0)) {
			for (int i = 0; i < listDescendants.size(); i++) {
				IDfAssembly assemblyDesc = (IDfAssembly) session.getObject((IDfId) listDescendants.get(i));
				assemblyDesc.destroy();
			}
		}
		assembly.destroy();

		// Force r_modified value
		IDfSysObject book = (IDfSysObject) session.getObject(bookId);
		book.save();
	}

	/**
	 * Move an existing node into the right snapshot into a book. It's not possible to move a node into a snapshot if
	 * it has some children.
	 * 
	 * @param session
	 *        IDfSession – The session in which to operate.
	 * @param assemblySrcId
	 *        IDfId - Source node to move.
	 * @param assemblyDestId
	 *        IDfId – Position of the node to move according to the iMode you wish to use.
	 * @param iMode
	 *        int – Direction from assemblyDestId indicating where the component should be added. One of
	 *        SNAPSHOT_INSERT_INTO, SNAPSHOT_INSERT_BEFORE, or SNAPSHOT_INSERT_AFTER.
	 * @return The moved assembly.
	 * @throws DfException
	 *         When an error occurs or when the source node has children.
	 * @see #SNAPSHOT_INSERT_INTO
	 * @see #SNAPSHOT_INSERT_BEFORE
	 * @see #SNAPSHOT_INSERT_AFTER
	 * @see #addSysObjectToSnapshot(IDfSession session, IDfId assemblyDestId, IDfId toAddId, int iMode)
	 */
	public static IDfAssembly moveAssemblyIntoSnapshot(IDfSession session, IDfId assemblySrcId, IDfId assemblyDestId, int iMode) throws DfException {

		// Load references objects
		IDfAssembly assemblyDest = (IDfAssembly) session.getObject(assemblyDestId);
		IDfAssembly assemblySrc = (IDfAssembly) session.getObject(assemblySrcId);

		// Select children assemblies
		List listChildrenSrc = getChildrenAssembliesId(assemblySrc);
		// Only a node without direct children can be moved. The check uses depth only, so deeper
		// rows alone also end the search.
		if ((listChildrenSrc != null) && (listChildrenSrc.size() > 0)) {
			throw new DfException("Not possible to move a node into a snapshot.");
		}

		IDfSysObject toAdd = (IDfSysObject) session.getObject(assemblySrc.getComponentId());

		// Default tree resource are the selection
		IDfAssembly assemblyAddAfter = assemblyDest;
		IDfAssembly assemblyAddBefore = null;

		// Book id
		IDfId bookId = assemblyDest.getBookId();

		// Parent values, no children to move
		double dParentOrder = assemblyDest.getOrderNumber();
		int iParentDepth = assemblyDest.getDepth();

		// Order and parent id are use to compute path
		int iNewDepth = 0;
		double dNewOrder = 0;
		IDfId newParentId = null;	
		String sNewPath = "";	

		if (iMode == SNAPSHOT_INSERT_INTO) { // MOVE_INTO
			StringBuffer dql = new StringBuffer(128);
			dql.append("select r_object_id,parent_id,component_id,depth_no,order_no from dm_assembly where book_id='"
				+ bookId.getId() + "' and order_no>" + Double.toString(dParentOrder) + " order by order_no asc");

			IDfQuery query = new DfQuery();
			IDfCollection col = null;
			try {
				query.setDQL(dql.toString());
				col = query.execute(session, IDfQuery.READ_QUERY);
				while (col.next()) {
					IDfId searchAssemblyId = col.getId(DfDocbaseConstants.R_OBJECT_ID);

					int iDepth = col.getInt(DfDocbaseConstants.DEPTH_NO);
					// Rows are scanned in order_no after the destination. Every deeper row is part
					// of its subtree, and the last one seen becomes the insert-after node.
					if (iDepth >= (iParentDepth + 1)) {
						assemblyAddAfter = (IDfAssembly) session.getObject(searchAssemblyId);
					} else if (iDepth <= iParentDepth) {
						// End of descendants
						assemblyAddBefore = (IDfAssembly) session.getObject(searchAssemblyId);
						// The first row at the destination depth or shallower starts the next
						// subtree, so the new node goes just before it.
						break;
					}
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}

			// Search next assembly after selection and descendants
			if (assemblyAddBefore == null) {
				IDfAssembly assemblyMax = (IDfAssembly) session.getObjectByQualification("dm_assembly where book_id='"
					+ bookId.getId() + "' order by order_no desc");
				dNewOrder = assemblyMax.getOrderNumber() + 1000.0;
			} else {
				dNewOrder = (assemblyAddBefore.getOrderNumber() + assemblyAddAfter.getOrderNumber()) / 2;
			}

			iNewDepth = iParentDepth + 1;
			newParentId = assemblyDest.getComponentId();		

		} else if (iMode > SNAPSHOT_INSERT_INTO) { // MOVE_AFTER
			// Search next assembly after selection and descendants
			assemblyAddBefore = (IDfAssembly) session.getObjectByQualification("dm_assembly where book_id='"
				+ bookId.getId() + "' and order_no>" + Double.toString(dParentOrder) + " and depth_no<="
				+ assemblyDest.getDepth() + " order by order_no asc");

			// The boundary is the first later row at the destination's depth or shallower. With
			// none, the node goes to the end of the book.
			if (assemblyAddBefore == null) {
				IDfAssembly assemblyMax = (IDfAssembly) session.getObjectByQualification("dm_assembly where book_id='"
					+ bookId.getId() + "' order by order_no desc");
				dNewOrder = assemblyMax.getOrderNumber() + 1000.0;
			} else {
				// Search previous assembly before the next one
				assemblyAddAfter = (IDfAssembly) session.getObjectByQualification("dm_assembly where book_id='"
					+ bookId.getId() + "' and order_no<" + Double.toString(assemblyAddBefore.getOrderNumber())
					+ " order by order_no desc");

				// The insert-after node is the row just before the boundary: the last descendant
				// of the destination, or the destination itself.
				dNewOrder = (assemblyAddBefore.getOrderNumber() + assemblyAddAfter.getOrderNumber()) / 2;
			}

			iNewDepth = iParentDepth;
			newParentId = assemblyDest.getParentId();

		} else if (iMode < SNAPSHOT_INSERT_INTO) { // MOVE_BEFORE

			// Search previous assembly before selection
			assemblyAddBefore = assemblyDest;

			// The previous row in order_no becomes the insert-after node.
			assemblyAddAfter = (IDfAssembly) session.getObjectByQualification("dm_assembly where book_id='"
				+ bookId.getId() + "' and order_no<" + Double.toString(dParentOrder) + " order by order_no desc");

			if (assemblyAddAfter == null) {
				dNewOrder = 0;
			} else {
				dNewOrder = (assemblyAddBefore.getOrderNumber() + assemblyAddAfter.getOrderNumber()) / 2;
			}

			iNewDepth = iParentDepth;
			newParentId = assemblyDest.getParentId();
		}

		// Move assembly into snapshot
		assemblySrc.setBookId(bookId);
		// The source assembly keeps its object id; only its position fields are rewritten.
		assemblySrc.setParentId(newParentId);
		assemblySrc.setComponentId(toAdd.getObjectId());		
		assemblySrc.setComponentChronicleId(toAdd.getChronicleId());		
		assemblySrc.setDepth(iNewDepth);
		assemblySrc.setOrderNumber(dNewOrder);
		assemblySrc.save();

		// Compute path
		assemblySrc.setString("path_name", getAssemblyPath(assemblySrc, DfDocbaseConstants.OBJECT_NAME, "/"));
		assemblySrc.save();

		// Force r_modified value
		IDfSysObject book = (IDfSysObject) session.getObject(bookId);
		book.save();

		LOG.info("BOOK ID: {}", bookId);
		LOG.info("PARENT ID: {}", newParentId);
		LOG.info("COMPONENT ID: {}", toAdd.getObjectId());
		LOG.info("DEPTH: {}", Integer.toString(iNewDepth));
		LOG.info("ORDER: {}", Double.toString(dNewOrder));
		LOG.info("NEW PATH: {}", sNewPath);

		return assemblySrc;
	}

	/**
	 * Return the first assembly into a book.
	 * 
	 * @param sysObject
	 *        The book as dm_sysObject.
	 * @return The assembly with order number 0, or {@code null}.
	 * @throws DfException
	 *         When an error occurs.
	 */
	public static IDfAssembly getFirstAssembly(IDfSysObject sysObject) throws DfException {
		// The first assembly is the one whose order_no is exactly 0.
		StringBuffer qualification = new StringBuffer(128);
		qualification.append("dm_assembly where book_id = '");
		qualification.append(sysObject.getObjectId());
		qualification.append("' and order_no = 0");

		IDfAssembly result = (IDfAssembly) sysObject.getSession().getObjectByQualification(qualification.toString());

		return result;
	}

	// Used for assembly add before operation
	/**
	 * Return the assembly just before the given one in the book order.
	 * 
	 * @param assembly
	 *        The first assembly to search for previous assembly.
	 * @return The previous assembly or {@code null}.
	 */
	public static IDfAssembly getPreviousAssembly(IDfAssembly assembly) {
		IDfAssembly result;

		try {
			StringBuffer qualification = new StringBuffer(128);
			qualification.append("dm_assembly where book_id = '");
			qualification.append(assembly.getBookId());
			qualification.append("' and order_no < ");
			qualification.append(Double.toString(assembly.getOrderNumber()));
			qualification.append(" order by order_no desc");

			// The query is ordered by order_no descending, so the first match is the nearest
			// earlier row. Any DfException is returned as null, the same as no earlier row.
			result = (IDfAssembly) assembly.getSession().getObjectByQualification(qualification.toString());
		} catch (DfException de) {
			result = null;
		}

		return result;
	}

	/**
	 * Return the assembly just after the given one in the book order.
	 * 
	 * @param assembly
	 *        The first assembly to search for next assembly.
	 * @return The next assembly or {@code null}.
	 */
	public static IDfAssembly getNextAssembly(IDfAssembly assembly) {
		IDfAssembly result;

		try {
			StringBuffer qualification = new StringBuffer(128);
			qualification.append("dm_assembly where book_id = '");
			qualification.append(assembly.getBookId());
			qualification.append("' and order_no > ");
			qualification.append(Double.toString(assembly.getOrderNumber()));
			qualification.append(" order by order_no asc");

			// The query is ordered by order_no ascending, so the first match is the nearest later
			// row. Any DfException is returned as null, the same as no later row.
			result = (IDfAssembly) assembly.getSession().getObjectByQualification(qualification.toString());
		} catch (DfException de) {
			result = null;
		}

		return result;
	}

	// Assembly
	/**
	 * Get the path for the selected assembly with the selected attribute replacing object name.
	 * 
	 * @param assembly
	 *        The assembly.
	 * @param sAttrPath
	 *        The attribute you want to use as path according to object ID.
	 * @param sSeparator
	 *        The separator to use between attributes.
	 * @return The path for the selected assembly according to the attribute path value on object ID.
	 * @throws DfException
	 *         When an error occurs.
	 */
	public static String getAssemblyPath(IDfAssembly assembly, String sAttrPath, String sSeparator) throws DfException {
		String result = "";

		if (assembly == null) {
			return result;
		}

		IDfPersistentObject perObj = assembly.getSession().getObject(assembly.getComponentId());
		// The attribute is read from the component object, not from the assembly.
		result = perObj.getString(sAttrPath) + result;

		// Add parent path
		if (assembly.getDepth() > 0) {
			StringBuffer qualification = new StringBuffer(256);
			qualification.append("dm_assembly where book_id = '");
			qualification.append(assembly.getBookId());
			qualification.append("' and depth_no = '");
			qualification.append(Integer.toString(assembly.getDepth() - 1));
			qualification.append("' and component_id = '");
			qualification.append(assembly.getParentId());
			qualification.append("' and order_no < ");
			qualification.append(Double.toString(assembly.getOrderNumber()));
			qualification.append(" order by order_no desc");

			IDfAssembly assemblyParent = (IDfAssembly) assembly.getSession().getObjectByQualification(
				qualification.toString());

			// Each level prepends its parent's attribute value. For example, C under B under A
			// gives "A/B/C". If no parent row matches, the empty parent path still adds the
			// separator, giving "/C".
			result = getAssemblyPath(assemblyParent, sAttrPath, sSeparator) + sSeparator + result;
		}

		return result;
	}

	/**
	 * Get the path all assemblies in a snapshot with the selected attribute replacing object name.
	 * 
	 * @param book
	 *        The snapshot you want to parse.
	 * @param sAttrPath
	 *        The attribute you want to use as path according to object ID.
	 * @param sSeparator
	 *        The separator to use between attributes.
	 * @return A map with key that is the assembly object ID and value the path for the assembly.
	 * @throws DfException
	 *         When an error occurs.
	 */
	public static Map getAssemblyMappingPaths(IDfSysObject book, String sAttrPath, String sSeparator) throws DfException {
		Map result = new HashMap();

		if (book == null) {
			return result;
		}

		IDfSession session = book.getSession();
		// sAttrPath is put into the select list as is and read back by the same name, so it must
		// be a plain attribute name. The join includes all versions of the components.
		StringBuffer dql = new StringBuffer(128);

		dql.append("select depth_no ,component_id,a.r_object_id, ").append(sAttrPath).append(" from dm_assembly a,dm_sysobject(all) s where book_id = '")
			.append(book.getObjectId()).append("' and a.component_id = s.r_object_id order by order_no asc");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;

		int iDepth = -1;
		List listPath = new ArrayList();
		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.READ_QUERY);

			while (col.next()) {
				iDepth = col.getInt(DfDocbaseConstants.DEPTH_NO);

				// Update path for current assembly according to current and previous depth_no
				if (iDepth <= (listPath.size() - 1)) {
					// listPath holds one attribute value per depth. Going back up truncates it to
					// the current depth. Depths 0,1,2,1 named A,B,C,D give A, A/B, A/B/C, A/D.
					listPath = listPath.subList(0, iDepth);
				}

				// Add depth
				listPath.add(col.getString(sAttrPath));

				// Build path
				String sPath = "";
				for (int i = 0; i < listPath.size(); i++) {
					if (sPath.length() > 0) {
						sPath = sPath + sSeparator;
					}
					sPath = sPath + (String) listPath.get(i);
				}

				// Add path for assembly id
				result.put(col.getString(DfDocbaseConstants.R_OBJECT_ID), sPath);
			}

		} finally {
			if (col != null) {
				col.close();
			}
		}

		return result;
	}

	/**
	 * Get the ID of all assemblies attached directly to the selected assembly. Return only first level.
	 * 
	 * @param assembly
	 *        The assembly for which you wish to get children.
	 * @return A list containing IDs of children assembly objects. Warning: The result can be empty or {@code null}.
	 */
	public static List getChildrenAssembliesId(IDfAssembly assembly) {
		List result = new ArrayList();
		try {
			// Parent values
			int iParentDepth = assembly.getDepth();

			// Search assembly after selection and descendants
			StringBuffer dql = new StringBuffer(128);
			dql.append(
				"select r_object_id, parent_id, component_id, depth_no, order_no from dm_assembly where book_id = '")
				.append(assembly.getBookId()).append("' and order_no > ").append(Double.toString(assembly.getOrderNumber()))
				.append(" order by order_no asc");

			// Execute query
			IDfQuery query = new DfQuery();
			IDfCollection col = null;

			try {
				query.setDQL(dql.toString());
				col = query.execute(assembly.getSession(), IDfQuery.READ_QUERY);

				while (col.next()) {
					int iDepth = col.getInt(DfDocbaseConstants.DEPTH_NO);
					// Assemblies ordered by order_no form a depth-first listing, so a subtree is
					// the run of deeper rows right after its root. Rows deeper than one level are
					// skipped, and the first row at the parent's depth or shallower ends the run.
					if (iDepth == (iParentDepth + 1)) {
						result.add(col.getId(DfDocbaseConstants.R_OBJECT_ID));
					} else if (iDepth <= iParentDepth) {
						// End of direct children
						break;
					}
					// Order is important
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}

		} catch (DfException de) {
			// Any DfException yields null, while no children yields an empty list. Callers check
			// both.
			result = null;
		}

		return result;
	}

	/**
	 * Get the ID of all components attached directly to the selected assembly. Return only first level.
	 * 
	 * @param assembly
	 *        The assembly for which you wish to get components.
	 * @param getChronicle
	 *        Return the chronicle ID or the object ID.
	 * @return A list containing IDs of components assembly objects.
	 */
	public static List getChildrenComponentsId(IDfAssembly assembly, boolean getChronicle) {
		List result = new ArrayList();
		try {
			// Parent values
			int iParentDepth = assembly.getDepth();

			// Search assembly after selection and descendants
			StringBuffer dql = new StringBuffer(128);
			dql.append(
				"select r_object_id, parent_id, component_id,component_chron_id, depth_no, order_no from dm_assembly where book_id = '")
				.append(assembly.getBookId()).append("' and order_no > ").append(Double.toString(assembly.getOrderNumber()))
				.append(" order by order_no asc");

			// Execute query
			IDfQuery query = new DfQuery();
			IDfCollection col = null;

			try {
				query.setDQL(dql.toString());
				col = query.execute(assembly.getSession(), IDfQuery.READ_QUERY);

				while (col.next()) {
					int iDepth = col.getInt(DfDocbaseConstants.DEPTH_NO);

					if (iDepth == (iParentDepth + 1)) {
						if (getChronicle) {
							result.add(col.getId("component_chron_id"));
						} else {
							result.add(col.getId(DfDocbaseConstants.COMPONENT_ID));
						}

					} else if (iDepth <= iParentDepth) {
						// End of direct children
						break;
					}
					// Order is important
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}

		} catch (DfException de) {
			result = null;
		}

		return result;
	}

	/**
	 * Get the ID of all assemblies attached to the selected assembly and all descendants.
	 * 
	 * @param assembly
	 *        The assembly for which you wish to get children or descendants.
	 * @return A list containing IDs of children assembly objects. Warning: The result can be empty or {@code null}.
	 */
	public static List getDescendantsAssembliesId(IDfAssembly assembly) {
		List result = new ArrayList();
		try {
			// Parent values
			int iParentDepth = assembly.getDepth();

			// Search assembly after selection and descendants
			StringBuffer dql = new StringBuffer(128);
			dql.append(
				"select r_object_id, parent_id, component_id, depth_no, order_no from dm_assembly where book_id = '")
				.append(assembly.getBookId()).append("' and order_no > ").append(Double.toString(assembly.getOrderNumber()))
				.append(" order by order_no asc");

			IDfQuery query = new DfQuery();
			IDfCollection col = null;

			try {
				query.setDQL(dql.toString());
				col = query.execute(assembly.getSession(), IDfQuery.READ_QUERY);

				while (col.next()) {
					int iDepth = col.getInt(DfDocbaseConstants.DEPTH_NO);
					// Every row after the assembly is a descendant until the first one at its
					// depth or shallower.
					if (iDepth < (iParentDepth + 1)) { // End of descendants
						break;

					}
					result.add(col.getId(DfDocbaseConstants.R_OBJECT_ID));
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}

		} catch (DfException de) {
			result = null;
		}

		return result;
	}

	/**
	 * Get the parent assembly id (could be {@code null} !!!)
	 * 
	 * @param assembly
	 *        The assembly to get the parent assembly.
	 * @return The parent assembly ID.
	 */
	public static IDfId getParentAssemblyId(IDfAssembly assembly) {
		IDfId result = null;

		IDfSession session = assembly.getSession();
		try {
			StringBuffer dql = new StringBuffer(128);
			// The parent is the nearest earlier row one level up. For a depth 0 assembly, this
			// searches depth -1 and returns null.
			dql.append(
				"select r_object_id from dm_assembly where book_id = '" + assembly.getBookId()
					+ "' and order_no < " + Double.toString(assembly.getOrderNumber())
					+ " and depth_no = " + Integer.toString(assembly.getDepth() - 1) + " order by order_no desc");

			IDfQuery query = new DfQuery();
			IDfCollection col = null;

			try {
				query.setDQL(dql.toString());
				col = query.execute(session, IDfQuery.READ_QUERY);

				if (col.next()) {
					result = col.getId(DfDocbaseConstants.R_OBJECT_ID);
				}
			} finally {
				if (col != null) {
					col.close();
				}
			}
		} catch (DfException de) {
			result = null;
		}

		return result;
	}

	/**
	 * Return a Bidirectional Map BiMap containing <assemblyId, componentId>.
	 * 
	 * @param session
	 *        The session to explore the book (snapshot).
	 * @param bookId
	 *        ID of the book to analyze.
	 * @return Map containing <assemblyId, componentId>.
	 * @throws DfException
	 *         When an error occurs.
	 */
	public static BidiMap getAssemblyMappingIds(IDfSession session, IDfId bookId) throws DfException {

		BidiMap result = new TreeBidiMap();
		StringBuffer dql = new StringBuffer(128);

		dql.append("select r_object_id, component_id from dm_assembly where book_id = '");
		dql.append(bookId);
		dql.append("' order by order_no");

		IDfQuery query = new DfQuery();
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.READ_QUERY);

			while (col.next()) {
				String strAssemblyId = col.getString(DfDocbaseConstants.R_OBJECT_ID);
				String strObjectId = col.getString(DfDocbaseConstants.COMPONENT_ID);

				// A BidiMap keeps values unique. If a component appears in several assemblies,
				// each put drops the earlier pairing, so the assembly with the highest order_no
				// wins.
				result.put(strAssemblyId, strObjectId);
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}

		return result;
	}

	/**
	 * Cancel the checkout of the sysObject and remove the virtual document checkout marks.
	 * 
	 * @param sysObject
	 *        A dm_sysObject or inherited.
	 * @throws DfException
	 *         When an error occurs.
	 */
	public static void cancelCheckout(IDfSysObject sysObject) throws DfException {
		// Unsaved changes are dropped before the marks are read, so the flags reflect the stored
		// object. The lock is kept until the cancel at the end.
		sysObject.revert();

		boolean isCheckoutVd = sysObject.findString(DfDocbaseConstants.R_VERSION_LABEL, "_VD_") != -1;
		boolean isExplicitCheckoutVd = sysObject.findString(DfDocbaseConstants.R_VERSION_LABEL, "_ExplicitCheckout_") != -1;

		ID2cCancelCheckout cancelCheckout = new D2cCancelCheckout(sysObject);

		if (isCheckoutVd) {
			cancelCheckout.restore();
		}

		// Destroy
		cancelCheckout.destroy();

		// Remove the "_VD_" mark.
		if (isCheckoutVd) {
			sysObject.unmark("_VD_");
		}

		// Remove the "_ExplicitCheckout_" mark.
		if (isExplicitCheckoutVd) {
			sysObject.unmark("_ExplicitCheckout_");
		}

		// The object is turned into a simple document only when the property is "true", it has no
		// children and it is still virtual.
		if ("true".equalsIgnoreCase(cancelCheckoutVdConversionToSimpleDoc) && sysObject.getLinkCount() == 0 && sysObject.isVirtualDocument()) {
			sysObject.setIsVirtualDocument(false);
		}

		// Save pending changes
		if (sysObject.isDirty()) {
			// saveLock keeps the object locked, so the cancelCheckout that follows still finds it
			// checked out and releases the lock.
			sysObject.saveLock();
		}
		// Cancel checkout after the save
		sysObject.cancelCheckout();
	}

	/**
	 * Return the attributes needed to refresh the tree in D2 library when retrieving documents.
	 * 
	 * @return List of attribute names.
	 */
	public static List<String> getMandatoryColumnsPreferences() {
		// A new list is built on every call, so callers may change it.
		List<String> mandatoryParams = new ArrayList<String>();

		// Add mandatory parameters
		mandatoryParams.add(DfDocbaseConstants.R_OBJECT_ID);
		mandatoryParams.add(DfDocbaseConstants.OBJECT_NAME);
		mandatoryParams.add("i_folder_id");
		mandatoryParams.add("r_link_cnt");
		mandatoryParams.add("r_is_virtual_doc");
		mandatoryParams.add("a_content_type");
		mandatoryParams.add("r_object_type");
		// lock
		mandatoryParams.add("r_lock_owner");
		mandatoryParams.add("r_lock_date");
		// content ID
		mandatoryParams.add("i_contents_id");
		// version handling
		mandatoryParams.add(DfDocbaseConstants.I_CHRONICLE_ID);
		mandatoryParams.add(DfDocbaseConstants.R_VERSION_LABEL);
		mandatoryParams.add("r_modify_date");
		// creation date
		mandatoryParams.add("r_creation_date");
		// i_antecedent_id
		mandatoryParams.add("i_antecedent_id");
		// i_cabinet_id
		mandatoryParams.add("i_cabinet_id");
		// r_immutable_flag
		mandatoryParams.add("r_immutable_flag");

		mandatoryParams.add("r_assembled_from_id");

		return mandatoryParams;
	}

	/**
	 * Return the snapshot attributes needed to refresh the tree in D2 library when retrieving documents.
	 * 
	 * @return List of attribute names.
	 */
	public static List<String> getMandatoryColumnsPreferencesForSnapshot() {
		List<String> mandatoryParams = new ArrayList<String>();

		// Add mandatory snapshot informations
		mandatoryParams.add("r_has_frzn_assembly");
		mandatoryParams.add("r_frozen_flag");
		mandatoryParams.add("r_frzn_assembly_cnt");

		return mandatoryParams;
	}

	/**
	 * Return {@code true} if the object carries the "_VD_" checkout mark.
	 * 
	 * @param sysObject
	 *        A dm_sysObject or inherited typically a virtual document.
	 * @return Return {@code true} if the virtual document was already checked out as a virtual document.
	 * @throws DfException
	 *         When an error occurs.
	 */
	public static boolean isCheckoutVd(IDfSysObject sysObject) throws DfException {
		return sysObject.findString(DfDocbaseConstants.R_VERSION_LABEL, "_VD_") != -1;
	}

	/**
	 * Return the number of rows returned by the CURRENT descendants query of a virtual document. Return 1 if the
	 * object is not a virtual document or has no children.
	 * 
	 * @param session
	 *        The session to use.
	 * @param parentObject
	 *        The object for which you want to know how many descendants it has.
	 * @return The number of descendants of parentObject, or 1 if no descendant.
	 * @throws Exception
	 *        When an error occurs.
	 */
	public static int getVDDescendantCount(IDfSession session, IDfSysObject parentObject) throws Exception {

		// A non-virtual object or one without children counts as 1. An IN DOCUMENT query also
		// returns the root itself, so a virtual document with three CURRENT descendants counts 4.
		if (!parentObject.isVirtualDocument() || parentObject.getLinkCount() == 0) {
			return 1;
		}
		String dql = "select r_object_id from dm_sysobject(all) in document id('" + parentObject.getObjectId().toString()
			+ "') descend with any r_version_label = 'CURRENT'";

		IDfQuery query = new DfQuery();
		query.setDQL(dql);
		IDfCollection col = query.execute(session, IDfQuery.READ_QUERY);

		int descendantCount = 0;
		try {
			// Every row is counted, including the root and any component reached through more than
			// one path.
			while (col.next()) {
				descendantCount++;
			}
		} finally {
			col.close();
		}

		return descendantCount;
	}
}
