package com.emc.d2.api.config.modules;

import java.util.List;

/**
 * This interface contains success flag and errors.
 *
 * The success flag define the success or failure of a method, action or a condition. It depends on
 * the set bit and error inside the return.
 *
 * Errors are recorded in the return and can be retrieved by this interface.
 *
 * @see ID2ActionReturn
 * @see ID2ConditionReturn
 *
 *
 */
public interface ID2Return
{

	/**
	 * Inserts an error in the error list. This error will be located at the top of the error list.
	 *
	 * @param error the error
	 */
	public abstract void insertError(String error);

	/**
	 * Adds an error in the error list of the return. This error will be add at the bottom of the error list.
	 *
	 * @param error the error to add
	 */
	public abstract void addError(String error);

	/**
	 * Adds a list of errors in the error list of the return. This errors will be add at the bottom of the error list.
	 *
	 * @param errors the error list to add
	 */
	public abstract void addErrors(List errors);


	/**
	 * Inserts a list of errors in the error list of the return. This errors will be add at the top of the error list.
	 *
	 * @param errors the error list to add
	 */
	public abstract void insertErrors(List errors);

	/**
	 * Sets the objectid of the created/updated object.
	 *
	 * @param newId the string objectId
	 */
	public abstract void setNewID(String newId);

	/**
	 * Sets the object id of this return.
	 *
	 * @param newId the string objectId
	 */
	public abstract void setID(String newId);

	/**
	 * Sets the success flag to the supplied flag.
	 *
	 * @param bSuccess True for success, false otherwise
	 */
	public abstract void setSuccess(boolean bSuccess);

	/**
	 * Gets the error in position zero of the error list.
	 *
	 * @return string error
	 */
	public abstract String getError();

	/**
	 * Gets all errors of the error list joined with the given separator, or "" when there is none.
	 *
	 * @param separator the text put between two errors
	 * @return string error
	 */
	public abstract String getError(String separator);

	/**
	 * Gets the error list for this return. The error are all in string type and no object. List of errors type is String.
	 *
	 * @return the error list list
	 */
	public abstract List getAllErrors();




	/**
	 * Gets the object id of this return.
	 *
	 * @return IDfId or null, depends on ID2ModuleConfig definition.
	 */
	public abstract String getID();

	/**
	 * Gets the objectid of the created/updated object.
	 *
	 * @return IDfId IDfId of the created/updated object
	 */
	public abstract String getNewID();

	/**
	 * Checks to see if this return was successful.
	 *
	 * @return boolean true otherwise false
	 */
	public abstract boolean isSuccess();

	/**
	 * This is not documented as the negation of isSuccess(). The interface says the outcome
	 * depends on both the flag and the recorded errors. D2TestCondition.testUniqueness adds an
	 * error while leaving the flag true, so the two calls may disagree there.
	 */
	public abstract boolean isFailed();

	/**
	 * Checks to see if a new ID has been generated.
	 *
	 * @return boolean true if a new objectid has been generated inside the return.
	 *
	 * @see ID2ModuleConfig
	 */
	public abstract boolean isNewID();
}
