package com.emc.d2.api.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The validation context of one field: the rule ids applied to it (the string constants above),
 * its value, and the DQL, dependency, taxonomy, dictionary and condition data used to evaluate
 * those rules. Setters store the caller's lists and getters return them as they are, so changing a
 * returned list changes this object.
 */
public class BusinessRule
{
     /**
      * Valid state.
      */
     public static final String VALID = "valid";

     // ***********************
     // Server validation rules
     // ***********************

     /**
      * Message for taxonomy inconsistency
      */
     public static final String ERR_TAXO_INCONSISTENCY = "taxo_inconsistency";

     /**
      * None existing value constraint.
      */
     public static final String ERR_VALUE_UNDEFINED = "value_undefined";

     /**
      * Non empty value constraint.
      */
     public static final String ERR_VALUE_MANDATORY = "value_mandatory";

     /**
      * Read only constaint.
      */
     public static final String ERR_VALUE_READ_ONLY = "value_read_only";

     /**
      * Values dependency constraint.
      * For example:
      * <UL>
      *   <LI>Product.Code = 'PRO' => Product.Subject ne empty
      *   <LI>Product.Code = 'PRO' => Product.Subject = 'Processus'
      * </UL>
      */
     public static final String ERR_VALUE_DEPENDENCY = "value_dependency";

     /**
      * CSV emtpy cell error.
      */
     public static final String ERR_EMPTY_CELL = "empty_cell_error";

     /**
      * Maximum length of a value constraint.
      */
     public static final String ERR_VALUE_MAX_LENGTH = "value_max_length";

     /**
      * A date is not a date!
      */
     public static final String ERR_VALUE_DATE_FORMAT = "value_date_format";

     // ***********************
     // Client validation rules
     // ***********************

     /**
      * A hidden field.
      */
     public static final String HIDDEN = "hidden";

     /**
      * A disable flag (can't be modified but stays readable).
      */
     public static final String DISABLE = "disable";

     /**
      * A field dependency with value needed at transaction moment.
      */
     public static final String DEPENDENCY = "dependency";

     /**
      * A field that mask empty field.
      */
     public static final String NO_EMPTY_CELL = "noEmptyCell";

     /**
      * A taxonomy field dependency with value needed at transaction moment.
      */
     public static final String TAXO = "taxonomy";

     /**
      * A field using a query and created dynamically.
      */
     public static final String DQL = "dql";

     /**
      * A field always using a dictionary and created dynamically.
      */
     public static final String DICO = "dictionary";

     /**
      * A required field
      */
     public static final String REQUIRED = "required";

     /**
      * A non updatable field (but you can look at it).
      */
     public static final String READ_ONLY = "read_only";

     /**
      * A field that can be edited (oppositely to be disabled)
      */
     public static final String ENABLED = "enabled";

     /**
      * A field having a max_length constraint
      */
     public static final String MAX_LENGTH = "max_length";

     /**
      * A field that can be display or not (oppositely to be hidden)
      */
     public static final String VISIBLE = "visible";

     /**
      * A field has a date masked
      */
     public static final String DATE = "date";

	/**
	 * All business rules for a field
	 */
	private List<String> m_rules;

	/**
	 * Field name
	 */
	private String m_name;

	/**
	 * Field value
	 */
	private String m_value;

	/**
	 * DQL query associated to the field
	 */
	private String m_dqlQuery;

	/**
	 * DQL register key from the query
	 */
	private String m_registerKey;

	/**
	 * DQL register label from the query
	 */
	private String m_registerLabel;

	/**
	 * Dynamic attributes from the query.
	 */
	private Object m_dqlAttributes;

	/**
	 * Selected values of this field
	 */
	private List<String> m_dqlSelectedValues;

	/**
	 * List of attributes when used in a grid
	 */
	private List<Object> m_dqlAttributesLines;

	/**
	 * List of selected values when used in a grid
	 */
	private List<List<String>> m_dqlSelectedValuesLines;

	/**
	 * Dependency data list
	 */
	private List<String> m_dependency;

	/**
	 * Dependency data list for a row in a grid
	 */
	private List<String> m_rowDependency;

	/**
	 * Taxonomy values
	 */
	private Set<Object> m_taxonomy;

	/**
	 * Taxonomy name
	 */
	private String m_taxonomyName;

	/**
	 * Max length to validate
	 */
	private int m_maxLength;

	/**
	 * Dictionary values list
	 */
	private List<Object> m_dictionary;

	/**
	 * Taxonomy field before this one.
	 */
	private String m_taxonomyBefore;

	/**
	 * Taxonomy field after this one.
	 */
	private String m_taxonomyAfter;

	/**
	 * Visibility flag
	 */
	private boolean m_visibility = true;

	/**
	 * Field is enable or disable
	 */
	private boolean m_enabled = true;

	/**
	 * Condition list to determine if the field is visible or not
	 */
	private List<ConditionBean> m_condition_visible;

	/**
	 * Condition list to determine if the field is disable or not
	 */
	private List<ConditionBean> m_condition_enabled;

	/**
	 * Used by toString. When set, the taxonomy section ends with "is in error!" and the Before and
	 * After parts skip their own closing quote.
	 */
	private boolean m_taxoError;
	private int m_taxoLevel;
	private Locale m_locale;

	/**
	 * Independent of m_enabled. This flag starts false while m_enabled starts true, and only
	 * m_editable adds the "(Editable)" marker in toString.
	 */
	private boolean m_editable;
	private boolean m_asynchronous;
	private boolean m_gridValidation;

	/**
	 * The rule list is always created here and is empty when id is null. A null value leaves
	 * m_value null, the same result the default constructor gives.
	 */
	public BusinessRule(String id, String value)
	{
		m_rules = new ArrayList<String>();
		if (id != null && ! m_rules.contains(id))
			m_rules.add(id);

		if (value != null)
			m_value = value;
	}

	public BusinessRule(String id)
	{
		this(id, null);
	}

	public BusinessRule()
	{
		this(null, null);
	}

    /**
     * Get all business rules for a field
     */
	public List<String> getRules()
	{
		return m_rules;
	}

    /**
     * Set rules for a field.
     */
	public void setRules(List<String> rules)
	{
		// Stores the caller's list as it is. Passing null makes addRule, isRuleExist and
		// removeRule throw NullPointerException.
		this.m_rules = rules;
	}

    /**
     * Add a new rule for a field.
     *
     * @param rule the rule to apply to the field
     * @return the rule is applied just one time. If a same rule already exist, false is return, otherwise it set the rule
     */
	public boolean addRule(String rule)
	{
		// A rule that is already present returns false and leaves the list unchanged, so addRule
		// never adds duplicates. setRules can still bring them in.
		return ! m_rules.contains(rule) ? m_rules.add(rule) : false;
	}

    /**
     * Determine if the specified rule already exist
     *
     * @param rule the rule to apply to the field
     * @return true or false if the rule exist
     */
	public boolean isRuleExist(String rule)
	{
		return m_rules.contains(rule);
	}

    /**
     * Remove the specified rule
     *
     * @param rule the rule to apply to the field
     * @return true if the rule is no longer present
     */
	public boolean removeRule(String rule)
	{
		// List.remove drops only the first match, so a duplicate that came through setRules can
		// remain after this returns true.
		if (m_rules.contains(rule))
		{
			return m_rules.remove(rule);
		}
		return true;
	}

    /**
     * Get the value set for a field
     *
     * @return The value of the field
     */
	public String getValue()
	{
		return m_value;
	}

    /**
     * Set a value for a field.
	 * <br>The value is whatever the fields type. It is up to the user.
     * @param value the value use as content for the field
     */
	public void setValue(String value)
	{
		m_value = value;
	}

    /**
     * @return The name of the field
     */
	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public void setDQLQuery(String dql)
	{
		m_dqlQuery = dql;
	}

	public String getDQLQuery()
	{
		return m_dqlQuery;
	}

	public void setRegisterKey(String registerKey)
	{
		m_registerKey = registerKey;
	}

	public String getRegisterKey()
	{
		return m_registerKey;
	}

	public void setRegisterLabel(String registerLabel)
	{
		m_registerLabel = registerLabel;
	}

	public String getRegisterLabel()
	{
		return m_registerLabel;
	}

	public void setDQLAttributes(Object dqlAttributes)
	{
		m_dqlAttributes = dqlAttributes;
	}

	public Object getDQLAttributes()
	{
		return m_dqlAttributes;
	}

	public void setDQLSelectedValues(List<String> dqlAttributes)
	{
		m_dqlSelectedValues = dqlAttributes;
	}

	public List<String> getDQLSelectedValues()
	{
		return m_dqlSelectedValues;
	}

	/**
	 * Each call appends, so the line number read by getDQLAttributesForLine is the order of these
	 * calls, starting at 0. The list is created on the first call.
	 */
	public void setDQLAttributesForLine(Object attributes)
	{
		if (m_dqlAttributesLines == null)
			m_dqlAttributesLines = new ArrayList<Object>();

		m_dqlAttributesLines.add(attributes);
	}

	/**
	 * Returns -1 when no line was ever added. Lines are never removed, so once one exists the
	 * count is at least 1 and 0 is never returned.
	 */
	public int getDQLAttributesLineCount()
	{
		if (m_dqlAttributesLines != null)
			return m_dqlAttributesLines.size();
		return -1;
	}

	public Object getDQLAttributesForLine(int lineNumber)
	{
		// A negative line number, one past the end, or a list that was never started all give null
		// instead of an exception.
		if ((m_dqlAttributesLines != null) && (lineNumber>=0) && (lineNumber < m_dqlAttributesLines.size()))
			return m_dqlAttributesLines.get(lineNumber);
		return null;
	}

	/**
	 * Kept apart from the attribute lines. Nothing keeps the two lists the same length, so line n
	 * in one may have no partner in the other.
	 */
	public void setDQLSelectedValuesForLine(List<String> selectedValues)
	{
		if (m_dqlSelectedValuesLines == null)
			m_dqlSelectedValuesLines = new ArrayList<List<String>>();

		m_dqlSelectedValuesLines.add(selectedValues);
	}

	/**
	 * Follows the same -1 convention as getDQLAttributesLineCount.
	 */
	public int getDQLSelectedValuesLineCount()
	{
		if (m_dqlSelectedValuesLines != null)
			return m_dqlSelectedValuesLines.size();
		return -1;
	}

	public List<String> getDQLSelectedValuesForLine(int lineNumber)
	{
		if ((m_dqlSelectedValuesLines != null) && (lineNumber >= 0) && (lineNumber < m_dqlSelectedValuesLines.size()))
			return m_dqlSelectedValuesLines.get(lineNumber);
		return null;
	}

    /**
     * Get the state of the validation on a grid.
     *
     * @return true if the grid must be instantly evaluate, otherwise false
     */
    public boolean isGridValidation()
    {
        return m_gridValidation;
    }

    /**
     * Activate the state of the validation on a grid.
     *
     * @param gridValidation true if the grid must be instantly evaluate, otherwise false
     */
    public void setGridValidation(boolean gridValidation)
    {
        m_gridValidation = gridValidation;
    }

    /**
     * Set the dependency values.
     *
     * @param dependency the dependency value for this business rule
     */
	public void setDependency(List<String> dependency)
	{
		m_dependency = dependency;
	}

    /**
     * Get the dependency values.
     *
     * @return the dependency value for this business rule
     */
	public List<String> getDependency()
	{
		return m_dependency;
	}

    /**
     * Set the row dependency values.
     *
     * @param rowDependency the row dependency value for this business rule
     */
	public void setRowDependency(List<String> rowDependency)
	{
		m_rowDependency = rowDependency;
	}

    /**
     * Get the row dependency values.
     *
     * @return the row dependency value for this business rule
     */
	public List<String> getRowDependency()
	{
		return m_rowDependency;
	}

    /**
     * Set taxonomy as a Set of Objects to construct dictionaries.
     */
	public void setTaxonomy(Set<Object> taxonomy)
	{
		m_taxonomy = taxonomy;
	}

    /**
     * Get all taxonomies association to construct dictionaries.
     *
     * @return a Set of taxonomy mapping
     */
	public Set<Object> getTaxonomy()
	{
		return m_taxonomy;
	}

	public String getTaxonomyBefore()
	{
		return m_taxonomyBefore;
	}

	public void setTaxonomyBefore(String attrName)
	{
		m_taxonomyBefore = attrName;
	}

	public String getTaxonomyAfter()
	{
		return m_taxonomyAfter;
	}

	public void setTaxonomyAfter(String attrName)
	{
		m_taxonomyAfter = attrName;
	}

    /**
     * Set the max_length constraint of a field.
     *
     * @param maxLength the max_length value
     */
	public void setMaxLength(int maxLength)
	{
		m_maxLength = maxLength;
	}

    /**
     * Get the max_length constraint of a field.
     *
     * @return the max_length value
     */
	public int getMaxLength()
	{
		return m_maxLength;
	}

    /**
     * Set the field visible or invisible
     *
     * @param isVisible if the field is visible or not
     */
	public void setVisible(boolean isVisible)
	{
		m_visibility = isVisible;
	}

    /**
     * Get the visibility of the field.
     *
     * @return the visibility flag
     */
	public boolean isVisible()
	{
		return m_visibility;
	}

    /**
     * Set a field as editable of being readonly.
     *
     * @see setEnabled
     * @param isEditable the editable flag.
     */
	public void setEditable(boolean isEditable)
	{
		m_editable = isEditable;
	}

	public boolean isEditable()
	{
		return m_editable;
	}

	public void setAsynchronous(boolean isAsync)
	{
		m_asynchronous = isAsync;
	}

	public boolean isAsynchronous()
	{
		return m_asynchronous;
	}

    /**
     * Set a field as enabled of being disabled
     *
     * @see setEditable
     * @param isEnabled the is enabled flag.
     */
	public void setEnabled(boolean isEnabled)
	{
		m_enabled = isEnabled;
	}

    /**
     * Get the enabled flag.
     * @return the enable flag
     */
	public boolean isEnabled()
	{
		return m_enabled;
	}

    /**
     * Set a condition field with condition values which will determine the field to be visible/invisible.
     *
     * @param conditionVisible list of conditions for the visibility
     */
	public void setConditionVisible(List<ConditionBean> conditionVisible)
	{
		m_condition_visible = conditionVisible;
	}

    /**
     * Get the condition visible list of business rules with their values.
     *
     * @return the list of conditions for the visibility
     */
	public List<ConditionBean> getConditionVisible()
	{
		return m_condition_visible;
	}

    /**
     * Set a condition field with condition values which will determine the field to be enable/disable.
     *
     * @param conditionEnabled list of conditions for the enabled state
     */
	public void setConditionEnabled(List<ConditionBean> conditionEnabled)
	{
		m_condition_enabled = conditionEnabled;
	}

    /**
     * Get the condition enabled list of business rules with their values.
     *
     * @return the list of conditions for the enabled state
     */
	public List<ConditionBean> getConditionEnabled()
	{
		return m_condition_enabled;
	}

    /**
     * Set dictionary as a list to construct them.
     *
     * @param dictionary list of dictionary with associated column name and index
     */
	public void setDictionary(List<Object> dictionary)
	{
		m_dictionary = dictionary;
	}

    /**
     * Get the list of dictionaries
     *
     * @return a list of Object mapping
     */
	public List<Object> getDictionary()
	{
		return m_dictionary;
	}

	public void setTaxonomyName(String taxonomyName)
	{
		m_taxonomyName = taxonomyName;
	}

	public String getTaxonomyName()
	{
		return m_taxonomyName;
	}

	public boolean isTaxoError()
	{
		return m_taxoError;
	}

	public void setTaxoError(boolean taxoError)
	{
		this.m_taxoError = taxoError;
	}

	public int getTaxoLevel()
	{
		return m_taxoLevel;
	}

	public void setTaxoLevel(int taxoLevel)
	{
		this.m_taxoLevel = taxoLevel;
	}

    /**
     * Set the current locale referenced while using this business rule.
     * 
     * @param locale
     * 
     * @see {Locale}
     */
	public void setLocale(Locale locale)
	{
		m_locale = locale;
	}

    /**
     * @return the current locale used by business rules.
     * 
     * @see {Locale}
     */
	public Locale getLocale()
	{
		return m_locale;
	}

	/**
	 * Includes the field value. Use toString(false) where the value must not appear in the output.
	 */
	@Override
	public String toString()
	{
		return toString(true);
	}

    /**
     * Convert the business rule's context to a readable string.
     *
     * @param showValue whether the field value is shown or masked
     *
     * @return a fully serialized string of the business rules context
     */
	public String toString(boolean showValue)
    {
        // Each optional section opens with a quote that closes the previous one, and the final
        // append closes the last. For example, rules [required], name title, value abc, max length
        // 0 and all other fields at their defaults give: Rules: [required] for title visible=true
        // enable=true - Value: 'abc' - MaxLength: '0'
        StringBuilder sb = new StringBuilder();

        sb.append("Rules: ");
        sb.append(m_rules);
        sb.append(" for ");
        sb.append(m_name);
        sb.append(" visible=");
        sb.append(m_visibility);
        sb.append(" enable=");
        sb.append(m_enabled);
        sb.append(" - Value: '");
        // With showValue false, the literal #UNAVAILABLE# replaces the value. The DQL query,
        // dependencies and conditions are still printed.
        if (showValue)
        	sb.append(m_value);
        else
        	sb.append("#UNAVAILABLE#");
        sb.append("'");
        if (m_editable)
        	sb.append(" (Editable)");
        sb.append(" - MaxLength: '");
        sb.append(m_maxLength);

        if(m_dependency != null)
        {
            sb.append("'\nDependency: '");
            sb.append(m_dependency);
        }

	    if(m_rowDependency != null)
	    {
		    sb.append("'\nRow Dependency: '");
		    sb.append(m_rowDependency);
	    }

        if(m_dictionary != null)
        {
            sb.append("'\nDictionnary: '");
            sb.append(m_dictionary);
        }

        if(m_taxonomy != null)
        {
            // The taxonomy name, level and Before/After fields are printed only when a taxonomy
            // set is present, whatever their own values.
            sb.append("'\nTaxonomy: '");
            sb.append(m_taxonomyName);
            sb.append(" : '");
            sb.append(m_taxonomy);
	    sb.append("' - level = '");
	    sb.append(m_taxoLevel);
            // The error text carries the closing quote, which is why the Before and After parts
            // add one only when there is no error.
            if(m_taxoError)
                sb.append("' is in error!");
            if(m_taxonomyBefore != null)
            {
                if(! m_taxoError)
                    sb.append("'");
                sb.append(" - Before: '");
                sb.append(m_taxonomyBefore);
            }
            if(m_taxonomyAfter != null)
            {
                if(! m_taxoError)
                    sb.append("'");
                sb.append(" - After: '");
                sb.append(m_taxonomyAfter);
            }
        }

        if(m_dqlQuery != null)
        {
            sb.append("'\nDQL: '");
            sb.append(m_dqlQuery);
        }

        if(m_condition_visible != null)
        {
            sb.append("'\nCondition Visibility: '");
            sb.append(m_condition_visible);
        }

        if(m_condition_enabled != null)
        {
            sb.append("'\nCondition Enable: '");
            sb.append(m_condition_enabled);
        }

        if(m_locale != null)
        {
            sb.append("'\nUsing locale: '");
            sb.append(m_locale);
        }

        // Closes whichever quoted part was opened last.
        sb.append("'");
        return sb.toString();
    }
}
