package com.emc.d2.api.config.taxonomy;

import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.emc.common.java.xml.XmlDocument;
import com.emc.d2.api.config.ID2DataExport;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Interface to manage the archive of a taxonomy.
 */
public interface ID2TaxonomyArchive extends IDfSysObject, ID2DataExport
{
  /** The new object type */
  public static final String D2_TAXONOMY_ARCHIVE = "d2_taxonomy_archive";

  /** The taxonomy name attribute */
  public static final String TAXONOMY_NAME = "d2_taxonomy_name";

  /**
   * Get the taxonomy name.
   *
   * @return the taxonomy name
   *
   * @throws DfException
   */
  public String getTaxonomyName() throws DfException;

  /**
   * Set the taxonomy name.
   *
   * @param taxonomyName The taxonomy name
   *
   * @throws DfException
   */
  public void setTaxonomyName(String taxonomyName) throws DfException;

  /**
   * Get the XML document.
   * @return the XML document
   * @throws DfException
   * @throws IOException
   * @throws SAXException
   */
  public XmlDocument getXmlDocument() throws DfException, IOException, SAXException;

  /**
   * Get the XML parser for the document.
   * @return the XML parser
   * @throws DfException
   * @throws IOException
   * @throws SAXException
   */
  public D2TaxonomyXmlParser getXmlParser() throws DfException, IOException, SAXException;

}
