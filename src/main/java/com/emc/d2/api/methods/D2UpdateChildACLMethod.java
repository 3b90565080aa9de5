package com.emc.d2.api.methods;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfACL;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.impl.session.ISession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfAdminSysObject;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.IDfAdminSysObject;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.StopWatch;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.modules.acl.D2AclConfig;
import com.emc.d2.api.config.modules.acl.ID2AclConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;

public final class D2UpdateChildACLMethod implements ID2Method {

	private static final Logger LOG = C6Logger.getAPILogger(D2UpdateChildACLMethod.class.getName());

	public static final String ARG_ACL_CONFIG_NAME = "-acl_config_name";

	// Cache for running acl_config
	private static final String ACL_CONFIG_UPDATING_CACHE = "acl_config_updating-cache";

	/**
	 * Resolved once at class load; on DfException only the error is logged, and later use is
	 * guarded by isUpdatingCacheEnabled.
	 */
	private static Ehcache s_updating_cache = initUpdatingCache();

	// Cache for waiting acl_config
	private static final String ACL_CONFIG_WAITING_CACHE = "acl_config_waiting-cache";

	/**
	 * Resolved once at class load; on DfException only the error is logged, and later use is
	 * guarded by isWaitingCacheEnabled.
	 */
	private static Ehcache s_waiting_cache = initWaitingCache();

	private static Ehcache initWaitingCache() {
		try {
			if (s_waiting_cache == null) {
				s_waiting_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(ACL_CONFIG_WAITING_CACHE);
			}
			// check the cache initialization
			isWaitingCacheEnabled();
		} catch (DfException e) {
			LOG.error(e.getMessage());
		}
		return s_waiting_cache;
	}

	private static Ehcache initUpdatingCache() {
		try {
			if (s_updating_cache == null) {
				s_updating_cache = D2CommonBofServicesUtil.getD2CacheManager().getCache(ACL_CONFIG_UPDATING_CACHE);
			}
			// check the cache initialization
			isUpdatingCacheEnabled();
		} catch (DfException e) {
			LOG.error(e.getMessage());
		}
		return s_updating_cache;
	}

	private static boolean isUpdatingCacheEnabled() throws DfException {
		return D2CommonBofServicesUtil.isCacheInitialized(s_updating_cache);
	}

	private static boolean isWaitingCacheEnabled() throws DfException {
		return D2CommonBofServicesUtil.isCacheInitialized(s_waiting_cache);
	}

	private static final char SEPARATOR = '.';

	private static final int MAX_NB_THREADS = 3;

	/**
	 * Key is "<docbase>.<config>", e.g. "repo.Default". It is null when docbaseName is null, and a
	 * null configName leaves only "repo.".
	 */
	private static String getCacheKeyName(String docbaseName, String configName) {
		String result = null;
		if (docbaseName != null) {
			StringBuffer key = new StringBuffer(128);
			key.append(docbaseName);
			key.append(SEPARATOR);
			if (configName != null) {
				key.append(configName);
			}
			result = key.toString();
		}
		return result;
	}

	public static void deleteCache(IDfSession session, String configName) throws DfException {
		String docbaseName = null;
		if (session != null) {
			docbaseName = session.getDocbaseName();
		}
		String startKey = getCacheKeyName(docbaseName, configName);
		if (isUpdatingCacheEnabled()) {
			// Is the cache still available
			if (startKey == null) {
				LOG.debug("ACL ConfigName is null, delete all cache.");
				s_updating_cache.removeAll();
			} else {
				LOG.debug("Delete cache of ACL config {}", configName);
				Iterator iterator = s_updating_cache.getKeys().iterator();
				while (iterator.hasNext()) {
					String tmpKey = (String) iterator.next();
					if (tmpKey.equals(startKey) || (configName == null && tmpKey.startsWith(startKey))) {
						s_updating_cache.remove(tmpKey);
					}
				}
			}
		}
	}

	@Override
	public D2methodBean execute(IDfSession session, IDfSysObject job, Locale locale, ArgumentParser argumentParser) throws Exception {
		List<String> aclConfigNames = new ArrayList<>();

		// Init the configuration list
		String paramAclConfigName = argumentParser.getStringArgument(ARG_ACL_CONFIG_NAME, null);
		// If not defined, then get list from all acl config
		if ((paramAclConfigName == null) || (paramAclConfigName.length() == 0)) {
			StopWatch stopWatch = new StopWatch(true);
			// Ordered by name, so configurations are processed alphabetically.
			String dql = "select object_name from d2_acl_config order by 1";
			IDfQuery query = new DfQuery();
			// Construction de la requête
			IDfCollection col = null;
			try {
				query.setDQL(dql);
				col = query.execute(session, IDfQuery.DF_READ_QUERY);
				while (col.next()) {
					String aclConfigName = col.getString("object_name");
					aclConfigNames.add(aclConfigName);
				}
			} finally {
				// Closed the dfcollection
				if (col != null) {
					col.close();
				}
			}
			LOG.info("Init Acl config list ({})", stopWatch);
		} else {
			// A configuration list is defined
			List<String> list = StringUtil.split(paramAclConfigName, "¬");
			aclConfigNames.addAll(list);
		}

		String docbaseName = null;
		if (session != null) {
			docbaseName = session.getDocbaseName();
		}

		// Traitement de chaque configuration
		for (String aclConfigName : aclConfigNames) {
			String startKey = null;
			// When either cache is unavailable, startKey stays null, so no de-duplication happens
			// and executePerConfig skips its cache cleanup.
			if (isUpdatingCacheEnabled() && isWaitingCacheEnabled()) {
				startKey = getCacheKeyName(docbaseName, aclConfigName);
				// Is the cache still available
				synchronized (D2UpdateChildACLMethod.class) {
					if (s_updating_cache.isKeyInCache(startKey)) {
						if (!s_waiting_cache.isKeyInCache(startKey)) {
							// Only key presence is used in both caches; the element value is always
							// null.
							s_waiting_cache.put(new Element(startKey, null));
						}
						continue;
					} else {
						s_updating_cache.put(new Element(startKey, null));
					}
				}
			}
			executePerConfig(session, aclConfigName, startKey);
		}

		// Traitement des ACLs orphelines
		LOG.info("");
		LOG.info("Check orphelin ACL");
		LOG.info("------------------");
		StopWatch stopWatch = new StopWatch(true);
		// Finds objects whose acl_name matches no dm_acl at all. Each one gets a recovery ACL with
		// the same name and domain if none exists, then has its configuration applied again.
		String dql = "select r_object_id, acl_domain, acl_name from dm_sysobject(all) where not acl_name in (select object_name from dm_acl) order by r_object_id";
		IDfQuery query = new DfQuery();
		// Construction de la requête
		IDfCollection col = null;
		try {
			query.setDQL(dql.toString());
			col = query.execute(session, IDfQuery.DF_EXECREAD_QUERY);
			while (col.next()) {
				IDfId objectId = col.getId("r_object_id");
				String aclDomain = col.getString("acl_domain");
				String aclName = col.getString("acl_name");

				// Names are quote-escaped because they are embedded in a DQL literal.
				String aclQual = "dm_acl where object_name = '" + StringUtil.escapeQuote(aclName) + "' and owner_name = '" + StringUtil.escapeQuote(aclDomain) + "'";
				IDfId aclId = session.getIdByQualification(aclQual);
				// Cas de l'acl qui n'existe pas
				if (aclId.isNull()) {
					IDfACL acl = (IDfACL) session.newObject("dm_acl");
					acl.setObjectName(aclName);
					acl.setDomain(aclDomain);
					acl.setDescription("D2 Recovery ACL");
					acl.grant("dm_world", 3, null);
					acl.grant("dm_owner", 7, null);
					acl.grant(DfSessionUtil.getInstallOwnerName(session), 7, null);
					acl.save();
				}

				IDfSysObject sysObject = (IDfSysObject) session.getObject(objectId);

				// On ajoute une ligne au log afin de trace le temps
				LOG.info("Object \"{}\"{{}}", sysObject.getObjectName(), objectId);

				try {
					String configName = D2AclConfig.findValidConfigName(sysObject);
					// Cas normaux
					if (configName != null) {
						// Cas des "inhereted"
						if (configName.equals("USER") || configName.equals("TYPE") || configName.equals("FOLDER")) {
							// Traitment des documents
							IDfAdminSysObject adminSysObject = new DfAdminSysObject(sysObject);
							sysObject.useACL(configName);
							adminSysObject.saveLock();
							continue;
						}

						// On instancie la configuration cible
						ID2AclConfig aclConfig = D2AclConfig.getInstanceByName(sysObject.getSession(), configName);
						// Cas du DYNAMIQUE
						IDfACL acl = aclConfig.getACL(sysObject, true);
						// Si la nouvelle ACL est différente de la précédente
						if (acl.getObjectName().equals(sysObject.getACLName()) && acl.getDomain().equals(sysObject.getACLDomain())) {
							continue;
						}
						// Traitement des documents
						IDfAdminSysObject adminSysObject = new DfAdminSysObject(sysObject);
						sysObject.setACL(acl);
						adminSysObject.saveLock();
					}
				} catch (Exception e) {
					LOG.error("{}", e);
					// Discards the unsaved ACL change on the object after a failure.
					sysObject.revert();
				}
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}

		// On ajoute une ligne au log afin de trace le temps
		LOG.info("{}", stopWatch);

		// Traitement des ACLs inutilisées
		LOG.info("");
		LOG.info("Delete unused ACL");
		LOG.info("-----------------");
		stopWatch = new StopWatch(true);
		// Runs last, after every configuration and orphan repair, so ACLs freed by those updates
		// are removed as well.
		D2CleanMethod.deleteUnusedACL(session);
		LOG.info("{}", stopWatch);

		// The method always returns null.
		return null;
	}

	/**
	 * Update the ACLs of all objects concerned by the configuration.
	 * 
	 * @param session
	 *            A valid session to repository.
	 * @param aclConfigName
	 *            The ACL configuration name
	 * @param startKey
	 *            The cache key of the configuration, or null
	 * @throws Exception
	 */
	public void executePerConfig(IDfSession session, String aclConfigName, String startKey) throws Exception {
		LOG.debug("----------------------------------------------------------------------");
		LOG.debug("ACL Config name : {}", aclConfigName);
		StopWatch stopWatch = new StopWatch(true);
		// Pool of threads which will produce & execute tasks of updating ACLs
		int threadPoolSize = Math.min(Runtime.getRuntime().availableProcessors(), MAX_NB_THREADS);
		ExecutorService producerApplyACLTask = Executors.newFixedThreadPool(threadPoolSize);

		IDfSession localSession = null;
		try {
			// The configuration is read in a separate session, released once every task has
			// finished; the producer tasks use their own sessions.
			localSession = session.getSessionManager().newSession(session.getDocbaseName());
			/* 1. Read the ACL configuration within a dedicated session */
			ID2AclConfig aclConfig = D2AclConfig.getInstanceByName(localSession, aclConfigName);
			// shared map between threads
			ConcurrentHashMap<String, String> aclCreated = new ConcurrentHashMap<String, String>();

			List<String> listAclNames = aclConfig.getChildACLNames();

			// 1-1. For each old ACL, create tasks for updating objects having that ACL and execute them
			for (String oldAclName : listAclNames) {
				// parallelize processing of a given list of ACLS concerned by the ACL config
				LOG.debug("Submit produceApplyACLTasks for ACL name - {} ", oldAclName);
				ProduceApplyACLTasks produceApplyACLTasks = new ProduceApplyACLTasks(oldAclName, session, aclConfig, aclCreated);
				producerApplyACLTask.execute(produceApplyACLTasks);
			}
		} catch (C6ObjectNotFoundByNameException e) {
			LOG.warn("D2AclConfig \"{}\" not found", aclConfigName);
		} finally {
			producerApplyACLTask.shutdown();
			// Blocks until every producer, and so every apply task, has finished, before the cache
			// keys are cleared or a rerun starts.
			boolean result = producerApplyACLTask.awaitTermination(24, TimeUnit.HOURS);
			if (!result) {
				LOG.error("It took more than an 24 hours for the executor to stop, this shouldn't be the normal behaviour.");
			}
			if (localSession != null) {
				localSession.getSessionManager().release(localSession);
			}
			// Is the waiting configuration cache contain the current configuration
			if (startKey != null) {
				// A request for this configuration arrived while it was running, so one more full
				// pass is made. Any number of such requests collapse into one rerun, and the
				// updating key stays set until the last pass ends.
				boolean rerun = false;
				synchronized (D2UpdateChildACLMethod.class) {
					if (s_waiting_cache.isKeyInCache(startKey)) {
						s_waiting_cache.remove(startKey);
						rerun = true;
					} else if (s_updating_cache.isKeyInCache(startKey)) {
						s_updating_cache.remove(startKey);
					}
				}
				if (rerun) {
					executePerConfig(session, aclConfigName, startKey);
				}
			}
		}
		// On ajoute une ligne dans le fichier de trace pour indiquer la durée
		LOG.info("{}", stopWatch);
	}

	/**
	 * Implements Runnable Interface of Producer&Executor Model for Apply ACL tasks
	 * Updates all objects having a given ACL(static or dynamic) by new ACL Domain and ACL Name at runtime using thread pools.
	 */
	private class ProduceApplyACLTasks implements Runnable {
		/**
		 * One producer per old ACL name: it queries the objects holding that ACL and submits one
		 * ApplyACLTask per object.
		 */
		private String oldAclName;
		private IDfSession session;
		private ID2AclConfig aclConfig;
		private ConcurrentHashMap<String, String> aclCreated;
		private ArrayList<IDfSession> sessionPool;

		/**
		 * Public Constructor
		 * 
		 * @param oldAclName
		 * @param session
		 * @param aclConfig
		 * @param aclCreated
		 */
		public ProduceApplyACLTasks(String oldAclName, IDfSession session, ID2AclConfig aclConfig, ConcurrentHashMap<String, String> aclCreated) {
			this.oldAclName = oldAclName;
			this.session = session;
			this.aclConfig = aclConfig;
			this.aclCreated = aclCreated;
		}

		/**
		 * This method will be used to create a pool of sessions to be used in the ApplyACLTasks, the sessions will be
		 * established in this method and will be then passed to ApplyACLTask. These session will be released once all Apply ACL Task finished execution.
		 * 
		 * @param sessionCount
		 * @param docbase
		 * @param sessionManager
		 */
		private void createDFCSessionsForApplyTasks(int sessionCount, String docbase, IDfSessionManager sessionManager) {
			// On DfException the pool keeps only the sessions created before the failure.
			sessionPool = new ArrayList<IDfSession>(sessionCount);
			int i = 0;
			try {
				for (i = 0; i < sessionCount; i++) {
					sessionPool.add(i, sessionManager.newSession(docbase));
					LOG.debug("Created session into Session Pool - {}", sessionPool.get(i).getSessionId());
				}
			} catch (DfException dfe) {
				LOG.error("Error while creating pool of sessions for Apply Task - {}", dfe);
			}
		}

		@Override
		public void run() {
			LOG.info("Old ACL name : {}", oldAclName);
			LOG.debug("start run of ProduceApplyACLTasks old ACL - {}", oldAclName);
			StringBuffer dql = new StringBuffer(128);
			dql.append("select r_object_id, object_name, acl_domain ");
			dql.append("from dm_sysobject(all) ");
			dql.append("where acl_name = '").append(StringUtil.escapeQuote(oldAclName)).append("' ");
			dql.append("order by r_object_id");
			IDfQuery query = new DfQuery();
			IDfCollection col = null; // Construction de la requête
			int threadPoolSize = Math.min(Runtime.getRuntime().availableProcessors(), MAX_NB_THREADS);
			int runningObjectCount = 0;
			/*
			 * 1-2-1. For each ACL, get the list of objects having this ACL, create a task for each of them and execute the tasks.
			 */
			ExecutorService executorService = Executors.newFixedThreadPool(threadPoolSize);
			try {
				createDFCSessionsForApplyTasks(threadPoolSize, session.getDocbaseName(), session.getSessionManager());
				if (sessionPool.isEmpty()) {
					throw new DfException("No session available for the Apply ACL tasks");
				}
				String newAclName = "";
				// if acl config is dynamic, reload the configuration within a pool session
				if (aclConfig.isDynamic()) {
					// The dynamic configuration is reloaded in the first pool session, so that
					// later per-object name computation does not run on the caller's session.
					aclConfig = D2AclConfig.getInstanceByName(sessionPool.get(0), aclConfig.getObjectName());
				} else {
					newAclName = aclConfig.getStaticACLName();
				}
				query.setDQL(dql.toString());
				col = query.execute(sessionPool.get(0), IDfQuery.DF_EXECREAD_QUERY);
				boolean isStaticACL = !aclConfig.isDynamic();
				boolean isAclInUse = false;
				while (col.next()) {
					isAclInUse = true;
					IDfId objectId = col.getId("r_object_id");
					String objectName = col.getString("object_name");
					String oldAclDomain = col.getString("acl_domain");
					/*
					 * On ajoute une ligne dans le fichier de trace pour identifier la
					 * ligne de démarc
					 */
					LOG.info("Object \"{}\" {{}}", objectName, objectId);
					// in case of dynamic ACL configs, for each of the sysobject object, compute the new ACLName
					IDfSysObject sysObject = null;
					if (aclConfig.isDynamic()) {
						// Objects are spread round-robin over the pool sessions by their index,
						// e.g. with 3 sessions the fifth object (index 4) uses session 1.
						sysObject = (IDfSysObject) ((ISession) sessionPool.get(runningObjectCount % sessionPool.size())).getUncachedObject(objectId,
								"check_always");
						newAclName = aclConfig.getACLName(sysObject);
					}
					ApplyACLTask applyACLTask = new ApplyACLTask(sysObject, objectId, sessionPool.get(runningObjectCount % sessionPool.size()), oldAclName,
							oldAclDomain, newAclName, aclCreated, aclConfig);
					LOG.info("Submit ApplyACLTask for objectId - {}", objectId);
					executorService.execute(applyACLTask);
					runningObjectCount++;
				}
				// if there is no object anymore for the static ACL, update the static ACL
				if (isStaticACL && !isAclInUse) {
					LOG.debug("Delete the dm_acl object since its not used and its static acl_config is updated - {}", oldAclName);
					IDfACL staticACL = (IDfACL) sessionPool.get(0).getObjectByQualification("dm_acl where object_name = '" + StringUtil.escapeQuote(oldAclName) + "'");
					aclConfig.updateStaticACL(staticACL);
				}
			} catch (DfException dfe) {
				LOG.error("{}", dfe);
			} finally {
				/* shutdown producer as it is performed */
				executorService.shutdown();
				/*
				 * wait until all submitted tasks are completed.
				 */
				boolean result = false;
				try {
					result = executorService.awaitTermination(24, TimeUnit.HOURS);
				} catch (InterruptedException e) {
					LOG.error("Interrupted while running applyACLtasks", e);
				}
				if (!result) {
					LOG.error("It took more than 24 hours for the applyACL executor to stop, this shouldn't be the normal behaviour.");
				}
				// close the collection and release the sessions from the pool
				try {
					if (col != null) {
						col.close();
					}
					if (sessionPool.size() > 0) {
						IDfSession firstSession = sessionPool.get(0);
						IDfSessionManager sessionManager = null;
						if (firstSession != null) {
							sessionManager = firstSession.getSessionManager();
							for (int i = 0; i < sessionPool.size(); i++) {
								if (sessionPool.get(i) != null) {
									LOG.debug("Releasing session from sessionPool - {}", sessionPool.get(i).getSessionId());
									sessionManager.release(sessionPool.get(i));
								}
							}
						}
					}
				} catch (DfException dfe) {
					LOG.error("Error occurred during collection close{}", dfe);
				}
				LOG.info("End run of ProduceApplyACLTasks old ACL - {}", oldAclName);
			}
		}
	}

	/**
	 * Implements Runnable Interface of Producer&Executor Model for Apply ACL tasks
	 * Updates ACL Domain and ACL Name at runtime using thread pools.
	 * Computed ACLName is used to update the ACLs of a list of objects
	 * It shares a map with the other tasks for this configuration. This map allows to generate a ACL domain only once for a given ACL name.
	 */
	private static class ApplyACLTask implements Runnable {

		private String newAclName;
		private ConcurrentHashMap<String, String> aclCreated;
		private ID2AclConfig aclConfig;
		private IDfSysObject sysObject;
		private IDfSession session;
		private IDfId objectId;
		private String oldAclName;
		private final String oldAclDomain;

		/**
		 * Constructs Apply ACL Task with sysObject,objectId,session,oldAclName, oldAclDomain and newAclName
		 * 
		 * @param sysObject
		 *            , can be null and in that case the sysobject will be fetched using the objectId (i.e for static ACL configs, the sysobject
		 *            is not fetched in advance)
		 * @param objectId
		 * @param session
		 * @param oldAclName
		 * @param oldAclDomain
		 * @param newAclName
		 */
		@SuppressWarnings("rawtypes")
		public ApplyACLTask(IDfSysObject sysObject, IDfId objectId, IDfSession session, String oldAclName, String oldAclDomain, String newAclName,
				ConcurrentHashMap aclCreated, ID2AclConfig aclConfig) {
			this.sysObject = sysObject;
			this.objectId = objectId;
			this.session = session;
			this.oldAclName = oldAclName;
			this.oldAclDomain = oldAclDomain;
			this.newAclName = newAclName;
			this.aclCreated = aclCreated;
			this.aclConfig = aclConfig;
		}

		@Override
		public void run() {
			String newAclDomain = null;
			boolean aclPending = false;
			try {
				LOG.debug("Using session ID - {} to  run of ApplyACLTask objectID - {}", session.getSessionId(), objectId);
				synchronized (aclCreated) {
					LOG.debug("start run of ApplyACLTask objectID - {}", objectId);
					newAclDomain = "__WAIT__";
					// putIfAbsent decides the role of each task for a given new ACL name. A null
					// result means this task is first and must create the ACL. "__WAIT__" means
					// another task is creating it. Any other value is the domain to reuse.
					newAclDomain = aclCreated.putIfAbsent(newAclName, newAclDomain);
					// another task is creating this ACL: wait for its domain
					if (newAclDomain != null && newAclDomain.equals("__WAIT__")) {
						// Loop instead of a single wait: notifyAll wakes every waiter, including
						// tasks waiting for other ACL names, so each rechecks its own entry until
						// the placeholder is replaced or removed. If removed, this task creates the ACL.
						while (aclCreated.get(newAclName) != null && aclCreated.get(newAclName).equals("__WAIT__")) {
							LOG.debug("waiting for - {}", objectId);
							aclCreated.wait();
						}
						newAclDomain = aclCreated.putIfAbsent(newAclName, "__WAIT__");
						LOG.debug("GOT domain for - {}", objectId);
					}
					aclPending = (null == newAclDomain);
				}

				// in case sysObject is not fetched previously
				if (null == sysObject) {
					// Static configurations pass no object, so it is loaded here with this task's
					// pool session.
					sysObject = (IDfSysObject) ((ISession) session).getUncachedObject(objectId, "check_always");
				}
				if (null == newAclDomain) {
					// we need an acl
					// get the new named ACL for the task
					IDfACL acl = aclConfig.getACL(sysObject, true);
					// Update MAP with new newAclName
					newAclDomain = acl.getDomain();
					synchronized (aclCreated) {
						LOG.debug("PUT the new ACL into shared ConcurrentHashMAP - {}", objectId);
						// Replacing the placeholder with the real domain under the same monitor,
						// then notifyAll, releases every task blocked on this ACL name.
						aclCreated.put(newAclName, newAclDomain);
						aclPending = false;
						aclCreated.notifyAll();
					}
				}
				// Update ACL of the object
				if (!oldAclName.equals(newAclName) || !oldAclDomain.equals(newAclDomain)) {
					sysObject.setACLDomain(newAclDomain);
					sysObject.setACLName(newAclName);
					IDfAdminSysObject adminSysObject = new DfAdminSysObject(sysObject);
					adminSysObject.saveLock();
				}
			} catch (DfException dfe) {
				String error = dfe.getMessageId();
				if (error.equals("DM_SYSOBJECT_E_VERSION_MISMATCH") || error.equals("DM_OBJ_MGR_E_VERSION_MISMATCH")
						|| error.equals("DM_SYSOBJECT_E_CANT_SAVE")) {
					// If the save failed due to optimistic locking failure (version mismatch), try again to set the ACL
					try {
						LOG.info("Retrying ... - {}", objectId);
						sysObject.fetch(null);
						sysObject.setACLDomain(newAclDomain);
						sysObject.setACLName(newAclName);
						IDfAdminSysObject adminSysObject = new DfAdminSysObject(sysObject);
						adminSysObject.saveLock();
					} catch (DfException retryException) {
						// now we are truly giving up
						LOG.debug("ACL {} - objectId - {}", newAclName, objectId);
						LOG.debug("{}", retryException);
					}
				} else {
					LOG.error("ACL {} - objectId - {}", newAclName, objectId);
					LOG.error("{}", dfe);
				}
			} catch (Exception e) {
				LOG.error("ACL {} - objectId - {}", newAclName, objectId);
				LOG.error("{}", e);
			} finally {
				if (aclPending) {
					synchronized (aclCreated) {
						aclCreated.remove(newAclName);
						aclCreated.notifyAll();
					}
				}
				LOG.info("End run of ApplyACLTask objectID - {}", objectId);
			}
		}

	}
}
