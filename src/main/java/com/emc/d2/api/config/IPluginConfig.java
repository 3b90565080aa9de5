package com.emc.d2.api.config;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.logs.PdfReport;

import java.util.List;

/**
 * Implemented per plugin. It lists the configuration types included in exports and deletes all
 * configuration objects, writing a report to the PDF log.
 */
public interface IPluginConfig {
	// **********************************************************
	// Export types
	// **********************************************************
	  
	/**
	 * List of type names managed for configuration exports.
	 * @return a list of type names.
	 */ 
	List<String> getExportTypeNames();
	  
	// **********************************************************
	// Delete configurations
	// **********************************************************
	  
	/**
	 * Delete all configuration objects and send a report to PDF log file.
	 * @param session
	 * @param pdfReport
	 * @throws DfException
	 */
	void resetPluginConfig(IDfSession session, PdfReport pdfReport) throws DfException;
}
