/*
 * Declares the register configuration contract: the type and attribute name constants shared with
 * the implementation, attribute accessors, table export, import, reset and count operations, and
 * the parent list methods.
 */
package com.emc.d2.api.config.register;

import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlNode;
import com.emc.d2.api.config.ID2PersistentConfig;
import com.emc.d2.api.config.ID2StandardMethods;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface ID2RegisterConfig  extends ID2StandardMethods, ID2PersistentConfig {

		/**
		 * Used as the type name for lookup, creation, the uniqueness check and linking on save.
		 */
		public static final String D2_REGISTER_CONFIG = "d2_register_config";
		public static final String ADMIN_GROUP = "admin_group";
		public static final String APPLICATION_NAMES = "application_names";
		/**
		 * These suffixes are passed to FileUtil.createTempFile to create the export files.
		 */
		public static final String FORMAT_XLS = "xls";
		public static final String FORMAT_CSV = "csv";
		  
		public abstract String getAdministrationGroup() throws DfException;
		public abstract String getObjectName() throws DfException;
		public abstract int getNumberOfValues() throws DfException;
		public abstract List getAttrNames() throws DfException;
		
		public abstract String getTitle () throws DfException; 

		/**
		 * The returned collection is open and must be closed by the caller.
		 */
		public abstract IDfCollection getCollectionValuesEx() throws DfException;

		public abstract void setObjectName(String objectName) throws DfException ;

		public void setAdministrationGroup(String groupName) throws DfException;
		public abstract void setTitle(String title) throws DfException;

		public abstract File exportExcel() throws DfException, IOException;

		public abstract File exportCsv(char separator) throws DfException, IOException;
		
		/**
		 * The separator applies only to files not ending in .xls; every existing row is deleted
		 * before the file's rows are inserted.
		 */
		public abstract void importFile(File importFile, char separatorChar)
		throws DfException, IOException;
		public abstract void reset() throws DfException ;
		
		public abstract void save() throws DfException ;
		public abstract void destroy() throws DfException ;

		public abstract List getApplicationNames() throws DfException;

		public abstract void setApplicationNames(List applicationNames)
				throws DfException;

		public abstract XmlNode getXmlApplicationNames() throws DfException;

        /**
         * Values are kept in order; getParentConfig returns the last one and addParent appends
         * after it.
         */
        public List<String> getParentsConfig() throws DfException;

        public void setParentsConfig(List<String> parents) throws DfException;

        public String getParentConfig() throws DfException;

        public void addParent(String parentName) throws DfException;

    }
