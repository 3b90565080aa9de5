package com.emc.d2.api.validation;

/**
 * One immutable test of an attribute against a value. m_operand holds the joining string used to
 * compose multiple conditions.
 */
public class ConditionBean
{

	/**
	 * Operators are plain strings, and the constructor does not check that a given operator is one
	 * of these.
	 */
	public static final String OP_EQUALS = "equals";
	public static final String OP_IS = "is";
	public static final String OP_IS_NOT = "isNot";
	public static final String OP_NOT_EQUALS = "notEquals";
	public static final String OP_CONTAINS = "contains";
	public static final String OP_BEGIN_WITH = "beginWith";
	public static final String OP_END_WITH = "endWith";
	public static final String OP_NOT_CONTAINS = "notContains";
	public static final String OP_IS_GREATER_THAN = "isGreaterThan";
	public static final String OP_IS_GREATER_OR_EQUALS_THAN = "isGreaterOrEqualsThan";
	public static final String OP_IS_LESS_THAN = "isLessThan";
	public static final String OP_IS_LESS_OR_EQUALS_THAN = "isLessOrEqualsThan";

	/**
	 * AND and AND_LOGICAL are different strings, as are OR and OR_LOGICAL, so code matching an
	 * operand must compare against the exact form.
	 */
	public static final String AND_LOGICAL = "&&";
	public static final String AND = "&";

	public static final String OR_LOGICAL = "||";
	public static final String OR = "|";

	private final String m_attrName;
	private final String m_operator;
	private final String m_value;
	private final String m_operand;

    /**
     * Instantiates a new condition bean.
     * 
     * @param attrName
     *            the attribute name who is use to make the condition
     * @param operator
     *            the operator: one of the constants listed above
     * @param value
     *            the valu use to complete the condition
     * @param operand
     *            the multiple operand use to compose a multiple condition: AND = &, OR = |, double AND = &&, double OR = ||
     */
	public ConditionBean(String attrName, String operator, String value, String operand)
	{
		this.m_attrName = attrName;
		this.m_operator = operator;
		this.m_value = value;
		this.m_operand = operand;
	}

	public String getAttrName()
	{
		return m_attrName;
	}

	public String getOperator()
	{
		return m_operator;
	}

	public String getValue()
	{
		return m_value;
	}

	public String getOperand()
	{
		return m_operand;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("[AttrName: ");
		sb.append(m_attrName);
		sb.append(" - Operator: ");
		sb.append(m_operator);
		sb.append(" - Value: ");
		sb.append(m_value);

		// A null or empty operand is left out, so a lone condition prints as [AttrName: a -
		// Operator: equals - Value: b].
		if ((m_operand != null) && (m_operand.length() > 0))
		{
			sb.append(" - Operand: ");
			sb.append(m_operand);
		}
		sb.append("]");

		return sb.toString();
	}
}
