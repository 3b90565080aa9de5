/*
 * Carries the result of checking a condition: an id, an optional new id, a list of unique error
 * messages, and a success flag. Every add or insert of errors also sets the flag to failed.
 */
package com.emc.d2.api.config.modules;

import com.documentum.fc.common.DfUtil;
import com.emc.common.java.utils.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

public class D2ConditionReturn implements ID2ConditionReturn
{

    /**
     * The error list starts non-null, and a null error is not stored. Success comes only from
     * bSuccess, so an error message with bSuccess true still reports success.
     */
    public D2ConditionReturn(String ArgID, String sArgNewID, String sArgError,
	            boolean bSuccess)
	{
		id = ArgID;
		newID = sArgNewID;
		error = new ArrayList();
		if (sArgError != null)
		{
			error.add(sArgError);
		}
		success = bSuccess;
	}

	public D2ConditionReturn(String ArgID, boolean bSuccess)
	{
		this(ArgID, null, null, bSuccess);
	}

	public D2ConditionReturn(String ArgID)
	{
		this(ArgID, null, null, true);
	}

	public D2ConditionReturn(String ArgID, String sArgError, boolean bSuccess)
	{
		this(ArgID, null, sArgError, bSuccess);
	}

    public D2ConditionReturn(boolean bSuccess)
	{
		this("", null, null, bSuccess);
	}

	
	public void setID(String sID)
	{
		id = sID;
	}

	/**
	 * Marks the result failed even when sError is null or empty, though such a message is not
	 * stored. A message already in the list is ignored.
	 */
	public void addError(String sError)
	{
		success = false;
		if (error == null)
		{
			error = new ArrayList();
		}
		if ((sError == null) || (sError.length() == 0))
		{
			return;
		}
		if (!error.contains(sError))
		{
			error.add(sError);
		}
	}

	public void addErrors(List aErrors)
	{
		success = false;
		if ((aErrors != null) && (aErrors.size() > 0))
		{
			for (int i = 0; i < aErrors.size(); i++)
			{
				if ((aErrors.get(i) instanceof String))
				{
					addError((String) aErrors.get(i));
				}
			}
		}
	}

	
	public void insertErrors(List aErrors)
	{
		success = false;
		if ((aErrors != null) && (aErrors.size() > 0))
		{
			// Walks the input backward and puts each message at the front, so the input keeps its
			// order ahead of the old errors. For example, errors [c] plus insertErrors([a, b])
			// gives [b, c] and then [a, b, c].
			for (int i = aErrors.size() - 1; i >= 0; i--)
			{
				if ((aErrors.get(i) instanceof String))
				{
					insertError((String) aErrors.get(i));
				}
			}
		}
	}

	
	public void insertError(String sError)
	{
		success = false;
		if (error == null)
		{
			error = new ArrayList();
		}
		if ((sError == null) || (sError.length() == 0))
		{
			return;
		}
		if (!error.contains(sError))
		{
			error.add(0, sError);
		}
	}

	
	/**
	 * Joins the errors with an empty separator, so the messages run together.
	 */
	public String getError()
	{
		return getError("");
	}

	
	public String getError(String separator)
	{
		if (this.error == null || error.size() == 0)
		{
			return "";
		}
		else
		{
			return ArrayUtil.join(error, separator);
		}
	}

	
	/**
	 * Returns a new list, so changes made by the caller do not reach the stored errors.
	 */
	public List getAllErrors()
	{
		List result = new ArrayList();
		if (error != null && error.size() > 0)
		{
			result.addAll(error);
		}
		return result;
	}

	
	public String getID()
	{
		return id;
	}

	public String getNewID()
	{
		return newID;
	}

	/**
	 * True only when newID is a valid object id that differs from id, ignoring case.
	 */
	public boolean isNewID()
	{
		if (newID == null || newID.length() == 0)
			return false;

		return DfUtil.isObjectId(this.newID) && !this.newID.equalsIgnoreCase(this.id);
	}

	
	public void setNewID(String sID)
	{
		newID = sID;
	}

	
	public void setSuccess(boolean bRet)
	{
		success = bRet;
	}

	
	public boolean isSuccess()
	{
		return success;
	}

	public boolean isFailed() {
		return !success;
	}

    /**
     * These fields are public and can be changed directly, even set to null; the add and insert
     * methods create the list again if it is null.
     */
    public String id = "";
    public String newID = "";
    public List error = new ArrayList();
    public boolean success = false;
}
