/*
 * Stores a linked-document configuration as parallel repeating attributes on one repository
 * object. Index i of relation_name, create_config, required, silent and link_type together
 * describe the i-th linked document. Warning messages are kept apart in three more parallel
 * attributes, warning_position, warning_locale and warning_message, keyed by document index and
 * language. Per-index setters write one value, while List setters clear an attribute and rewrite
 * it from position 0. Static helpers find instances by name, through a document's valid config
 * name, or all at once with a DQL query.
 */
package com.emc.d2.api.config.modules.linkeddocument;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.emc.common.dctm.queries.DqlManager;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.config.modules.D2ModuleConfig;
import com.emc.d2.api.queries.D2DqlManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class D2LinkedDocumentConfig
		extends D2ModuleConfig
		implements ID2LinkedDocumentConfig
{

	/**
	 * Get a D2LinkedDocumentConfig instance using its name
	 * 
	 * @param pSession the session used to get the D2LinkedDocumentConfig
	 *        instance.
	 * @param pConfigName the name of the D2LinkedDocumentConfig.
	 * @return the D2LinkedDocumentConfig instance.
	 * @throws DfException
	 */
	public static ID2LinkedDocumentConfig getInstanceByName(
			IDfSession pSession,
			String pConfigName)
			throws DfException
	{
		return (ID2LinkedDocumentConfig) DfSessionUtil.getObjectByName(
				pSession,
				D2_LINKED_DOCUMENT_CONFIG,
				pConfigName);
	}

	/**
	 * Get a new D2LinkedDocumentConfig instance.
	 * 
	 * @param pSession the session used to get the new D2LinkedDocumentConfig instance.
	 * @param pConfigName the name of the new D2LinkedDocumentConfig.
	 * @return the new ID2LinkedDocumentConfig instance
	 * @throws DfException
	 */
	public static ID2LinkedDocumentConfig newObject(
			IDfSession pSession,
			String pConfigName)
			throws DfException
	{
		return (ID2LinkedDocumentConfig) D2ModuleConfig.newObject(pSession, D2_LINKED_DOCUMENT_CONFIG, pConfigName);
	}

	/**
	 * Returns null when no valid config name is found for the object; otherwise the name is
	 * resolved using the object's own session.
	 */
	public static ID2LinkedDocumentConfig findValidConfig(IDfSysObject pObject) throws DfException
	{
		ID2LinkedDocumentConfig ret = null;
		String configName = findValidConfigName(pObject, D2_LINKED_DOCUMENT_CONFIG);

		if (configName != null)
		{
			ret = getInstanceByName(pObject.getSession(), configName);
		}
		return ret;
	}

	@Override
	public int getLinkedDocumentCount() throws DfException
	{
		// The count comes from relation_name alone, so the other per-document attributes must be
		// kept the same length for index-based reads to line up.
		return getValueCount(RELATION_NAME);
	}

	@Override
	public String getRelationName(int pItem) throws DfException
	{
		return getRepeatingString(RELATION_NAME, pItem);
	}

	@Override
	public void setRelationName(int pItem, String pRelationName) throws DfException
	{
		setRepeatingString(RELATION_NAME, pItem, pRelationName);
	}

	@Override
	public void setRelationName(List pRelationName) throws DfException
	{
		// Clearing first drops stale values, so a shorter list shrinks the attribute instead of
		// leaving old entries past its end.
		removeAll(RELATION_NAME);

		for (int i = 0; i < pRelationName.size(); i++)
		{
			setRepeatingString(
					RELATION_NAME,
					i,
					(String) pRelationName.get(i));
		}
	}

	@Override
	public String getCreateConfigName(int pItem) throws DfException
	{
		return getRepeatingString(CREATE_CONFIG, pItem);
	}

	@Override
	public void setCreateConfigName(int pItem, String pConfigName) throws DfException
	{
		setRepeatingString(CREATE_CONFIG, pItem, pConfigName);
	}

	@Override
	public void setCreateConfigName(List pCreateConfig) throws DfException
	{
		removeAll(CREATE_CONFIG);

		for (int i = 0; i < pCreateConfig.size(); i++)
		{
			setRepeatingString(
					CREATE_CONFIG,
					i,
					(String) pCreateConfig.get(i));
		}

	}

	@Override
	public boolean isRequired(int pItem) throws DfException
	{
		return getRepeatingBoolean(REQUIRED, pItem);
	}

	@Override
	public void setRequired(int pItem, boolean pRequire) throws DfException
	{
		setRepeatingBoolean(REQUIRED, pItem, pRequire);
	}

	@Override
	public void setRequired(List pRequire) throws DfException
	{
		removeAll(REQUIRED);

		for (int i = 0; i < pRequire.size(); i++)
		{
			// Each element is parsed with Boolean.valueOf, so only a case-insensitive "true" gives
			// true; "yes", "1" or null all store false.
			setRepeatingBoolean(
					REQUIRED,
					i,
					Boolean.valueOf((String) pRequire.get(i)));
		}
	}

	@Override
	public boolean isSilent(int pItem) throws DfException
	{
		return getRepeatingBoolean(SILENT, pItem);
	}

	@Override
	public void setSilent(int pItem, boolean pSilent) throws DfException
	{
		setRepeatingBoolean(SILENT, pItem, pSilent);
	}

	@Override
	public void setSilent(List pSilent) throws DfException
	{
		removeAll(SILENT);

		for (int i = 0; i < pSilent.size(); i++)
		{
			setRepeatingBoolean(
					SILENT,
					i,
					Boolean.valueOf((String) pSilent.get(i)));
		}
	}

	@Override
	public String getWarningMessage(
			int pItem,
			Locale pLocale)
			throws DfException
	{
		// Returns an empty string when no entry matches. Matching uses only the locale's language,
		// so Locale.FRANCE and Locale.FRENCH both match entries stored as "fr". The loop does not
		// stop on a hit, so the last matching entry wins; for example, with positions [0,1,0],
		// locales [en,en,fr] and Locale.FRENCH, item 0 returns the message at index 2.
		String ret = "";
		final int count = getValueCount(WARNING_MESSAGE);
		final String language = pLocale.getLanguage();

		for (int i = 0; i < count; i++)
		{
			if (getRepeatingString(WARNING_LOCALE, i).equals(language))
			{
				if (getRepeatingInt(WARNING_POSITION, i) == pItem)
				{
					ret = getRepeatingString(WARNING_MESSAGE, i);
				}
			}
		}
		return ret;
	}

    /**
     * Adds one entry per row of the DQL supplied by D2DqlManager, fetching each object by its
     * r_object_id column; an empty result gives an empty list, not null.
     */
    public static List<ID2LinkedDocumentConfig>
			getAllConfigs(IDfSession pSession)
			throws DfException
    {
        List<ID2LinkedDocumentConfig> ret = new ArrayList<ID2LinkedDocumentConfig>();
        D2DqlManager manager = (D2DqlManager) DqlManager.getInstance(D2DqlManager.class);
        String dql = manager.getLinkedDocumentConfigIds();
        IDfQuery query = new DfQuery();
        query.setDQL(dql);
        // If execute throws, col is never assigned and there is nothing to close.
        IDfCollection col = query.execute(pSession, IDfQuery.DF_READ_QUERY);
        ID2LinkedDocumentConfig config = null;
        try
        {
            while (col.next())
            {
                config =
                        (ID2LinkedDocumentConfig) pSession.getObject(new DfId(col
                                .getString("r_object_id")));
                ret.add(config);
            }
        }
        finally
        {
            if(col != null)
            {
                col.close();
            }
        }
        return ret;
    }

	@Override
	public void setWarningMessage(
			int pItem,
			Locale pLocale,
			String pMessage)
			throws DfException
	{
		// Every entry that already matches this index and language is overwritten in place. Only
		// when none matches are all three warning attributes appended together, which keeps them
		// the same length. For example, setting item 1 for Locale.GERMAN on [0/en, 1/en] appends
		// 1/de as a third entry.
		boolean overwrite = false;
		final String language = pLocale.getLanguage();
		final int count = getValueCount(WARNING_MESSAGE);

		for (int i = 0; i < count; i++)
		{
			if (getRepeatingString(WARNING_LOCALE, i).equals(language))
			{
				if (getRepeatingInt(WARNING_POSITION, i) == pItem)
				{
					// We have to overwrite these values.
					setRepeatingString(
							WARNING_MESSAGE,
							i,
							pMessage);
					overwrite = true;
				}
			}
		}
		if (!overwrite)
		{
			appendInt(WARNING_POSITION, pItem);
			appendString(WARNING_LOCALE, language);
			appendString(WARNING_MESSAGE, pMessage);
		}
	}

	@Override
	public void setWarningMessage(
			List pItems,
			List pLocales,
			List pMessages)
			throws DfException
	{
		// All three warning attributes are cleared before rebuilding. Each position string goes
		// through Integer.parseInt, so a non-numeric one throws NumberFormatException. pLocales
		// and pMessages need at least as many elements as pItems. A repeated position and language
		// pair overwrites the earlier message rather than adding a second entry.
		removeAll(WARNING_POSITION);
		removeAll(WARNING_LOCALE);
		removeAll(WARNING_MESSAGE);

		for (int i = 0; i < pItems.size(); i++)
		{
			setWarningMessage(
					Integer.parseInt((String) pItems.get(i)),
					new Locale((String) pLocales.get(i)),
					(String) pMessages.get(i));
		}
	}

    @Override
    public String getLinkType(int pItem) throws DfException
    {
        return getRepeatingString(LINK_TYPE, pItem);
    }

    @Override
    public void setLinkType(List pLinkType) throws DfException
    {
        removeAll(LINK_TYPE);

        for (int i = 0; i < pLinkType.size(); i++)
        {
            setRepeatingString(
                    LINK_TYPE,
                    i,
                    (String) pLinkType.get(i));
        }
    }

    @Override
    public void setLinkType(int pItem, String pLinkType) throws DfException
    {
        setRepeatingString(LINK_TYPE, pItem, pLinkType);
    }

    /**
     * The linkIfNew step runs before the inherited save, so anything it changes on this object is
     * stored by that same save.
     */
    @Override
	public void save() throws DfException
	{
		linkIfNew(D2_LINKED_DOCUMENT_CONFIG);
		super.save();
	}
}
