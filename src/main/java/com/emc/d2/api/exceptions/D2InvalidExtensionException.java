package com.emc.d2.api.exceptions;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.emc.common.dctm.exceptions.C6Exception;
import com.emc.common.dctm.utils.DfSessionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Indicates that some files have an invalid extension
 * 
 * Substitution parameters : "invalidFilesNamesCount" : the invalid files number
 * "invalidFilesNames" : the invalid files names, separated by ", "
 * 
 */
public class D2InvalidExtensionException extends C6Exception {
	/**
	 * Constructor
	 * 
	 * @param session the session
	 * @param listFiles list of invalid files
	 */
	public D2InvalidExtensionException(IDfSession session, List<String> listFiles) throws DfException {
		// A null list leaves both "invalidFilesNames" and "invalidFilesNamesCount" unset.
		Map<String, Object> params = new HashMap<String, Object>();
		// Filling the parameters that are concerned with the invalid files
		// names
		if (listFiles != null) {
			StringBuffer invalidFiles = new StringBuffer();
			int size = listFiles.size();
			for (int i = 0; i < size; i++) {
				if (0 != i)
					invalidFiles.append(", ");
				invalidFiles.append(listFiles.get(i));
			}
			params.put("invalidFilesNames", invalidFiles.toString());
			// The count is the list size as an Integer. Three files give 3 with "a.x, b.y, c.z",
			// and an empty list gives 0 with "".
			params.put("invalidFilesNamesCount", size);
		}

		initException(DfSessionUtil.getLocale(session), params);
	}
}
