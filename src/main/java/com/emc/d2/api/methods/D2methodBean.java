package com.emc.d2.api.methods;

/**
 * Result of a D2 method: a return code and a message, both strings. D2Method writes them to the
 * method return object and to the "code" and "message" entries of its result map.
 */
public final class D2methodBean
{
	private final String m_code;
	private final String m_message;

	/**
	 * A successful result whose message is the given text.
	 */
	public D2methodBean(String message)
	{
		this(D2Method.RETURN_SUCCESS_STR, message);
	}

	public D2methodBean(int code, String message)
	{
		this(Integer.toString(code), message);
	}

	public D2methodBean(String code, String message)
	{
		m_code = code;
		m_message = message;
	}

	public String getCode()
	{
		return m_code;
	}

	public String getMessage()
	{
		return m_message;
	}
}
