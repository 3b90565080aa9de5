package com.emc.d2.api.config.modules.naming;

/**
 * The Naming Regex configuration
 */
public final class D2NamingRegex {

	/**
	 * The constructor
	 * @param pattern The regex pattern
	 * @param replace The replacement string
	 * @param name The attribute name to apply the replacement
	 */
	public D2NamingRegex(String pattern, String replace, String name) {
		super();
		// Plain holder with no validation; any argument may be null.
		this.pattern = pattern;
		this.replace = replace;
		this.name = name;
	}

	/**
	 * Gets the regex pattern
	 * @return String
	 */
	public String getPattern() {
		return pattern;
	}
	
	/**
	 * Gets the replace string
	 * @return String
	 */
	public String getReplace() {
		return replace;
	}
	
	/**
	 * Gets the attribute name
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/*************************************************************************************/
	/*****************************  INSTANCE FIELDS **************************************/
	/*************************************************************************************/

	/** The regex pattern*/
	private String pattern;
	/** The replace string*/
	private String replace;
	/** The attribute name*/
	private String name;

	/*************************************************************************************/
	/*****************************  INSTANCE methods *************************************/
	/*************************************************************************************/
	
	public String toString() {
		// Format [name-pattern-replace], e.g. [title-a+-b].
		StringBuffer result = new StringBuffer();
		result.append('[');
		result.append(name);
		result.append('-');
		result.append(pattern);
		result.append('-');
		result.append(replace);
		result.append(']');
		return result.toString();
	}
}
