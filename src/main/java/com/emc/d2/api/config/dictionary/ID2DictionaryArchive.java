package com.emc.d2.api.config.dictionary;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlDocument;
import com.emc.d2.api.config.ID2DataExport;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * A dictionary archive is the XML D2 representation of one dictionary with all value
 * with translations labels & alias. A dictionary archive can be exported/imported.
 *
 */
public interface ID2DictionaryArchive extends IDfSysObject, ID2DataExport
{
	/** the object type. */
	public static final String D2_DICTIONARY_ARCHIVE = "d2_dictionary_archive";

	/** the dictionary name. */
	public static final String DICTIONARY_NAME = "d2_dictionary_name";

	/**
	 * Retrive the name of the dictionary linked to this archive.
	 * Can be used to retrieve the dictionary if it exists.
	 * @return the linked dictionary name
	 * @throws DfException
	 */
	public String getDictionaryName() throws DfException;
	
	/**
	 * Update the name of the dictionary linked to this archive.
	 * @param dictionaryName
	 * @throws DfException
	 */
	public void setDictionnaryName(String dictionaryName) throws DfException;

	/**
	 * Retrieve the XML document for this dictionary.
	 * @return the XML Document
	 */
	XmlDocument getXmlDocument() throws DfException, IOException, SAXException;
	
	/**
	 * Retrieve the D2 parser for the XML representation of the dictionary.
	 * @return the D2 XML parser for this dictionary.
	 * @throws DfException
	 * @throws IOException
	 * @throws SAXException
	 */
	D2DictionaryXmlParser getXmlParser() throws DfException, IOException, SAXException;
}
