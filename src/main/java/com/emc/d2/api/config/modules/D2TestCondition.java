/*
 * Evaluates configuration conditions against a Documentum object or user, returning an
 * ID2ConditionReturn whose success flag holds the outcome. testAttribute turns the comparison
 * value and the attribute value or values into strings of a common form (dates as midnight epoch
 * milliseconds, booleans as "true" or "false"), then hands each comparison to testValue and merges
 * the results of repeating attributes per operator. Other checks cover group membership, permit
 * level, running a D2 method, uniqueness and rendition presence. testByMethod relies on
 * getMapArguments to split a "-key value" string. Repository errors are mostly caught and logged
 * or ignored, which leaves the preset result.
 */
package com.emc.d2.api.config.modules;

import com.documentum.fc.client.IDfGroup;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfTime;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.common.dctm.utils.DfTypeUtil;
import com.emc.common.dctm.utils.DfUserUtil;
import com.emc.common.dctm.utils.DfUtilEx;
import com.emc.d2.api.config.dictionary.D2Dictionary;
import com.emc.d2.api.config.dictionary.D2DictionaryCache;
import com.emc.d2.api.config.dictionary.ID2Dictionary;
import com.emc.d2.api.config.modules.uniqueness.D2UniquenessConfig;
import com.emc.d2.api.dollaritem.D2DollarDataResolver;
import com.emc.d2.api.dollaritem.D2DollarReplace;
import com.emc.d2.api.methods.D2Method;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * This class contains validation methods which are used in application executing process.
 * <p/>
 * These method are common to several modules and it's define here to have only one code maintenance point.
 *
 *
 */
public class D2TestCondition {
    private static final Logger LOG                  = C6Logger.getAPILogger(D2TestCondition.class.getName());

    /**
     * Regular expression of key of argument.
     */
    private static final Pattern                REGEX_ARGS = Pattern.compile("(\\s-[\\w_]+)\\s", Pattern.CASE_INSENSITIVE);

    /**
     * Test IDfSysObject attribute according to test conditions.
     *
     * @param sysObject
     *            the concerned IDfSysObject
     * @param sAttr
     *            the attribute to test
     * @param sOp
     *            the operator
     * @param sValComp
     *            the value to compare
     * @return the {@link ID2ConditionReturn} containing success flag and errors
     */
    public static ID2ConditionReturn testAttribute(IDfSysObject sysObject, String sAttr, String sOp, String sValComp) {
        // Preset to failure; when a DfException is caught the method returns whatever testReturn
        // holds at that moment, which is false if no comparison had run yet.
        ID2ConditionReturn testReturn = new D2ConditionReturn(false);
        try {
            // An attribute the object lacks makes the condition pass rather than fail.
            if (!sysObject.hasAttr(sAttr)) {
                return new D2ConditionReturn(true);
            }
            // DFC returns the current session user when getUser is given null, so "$USER" in any
            // case becomes the connected user's name.
            if ("$USER".equalsIgnoreCase(sValComp)) {
                sValComp = sysObject.getSession().getUser(null).getUserName();
            }
            // Dollar expressions are resolved against this object; if resolution throws, the error
            // is logged and the unresolved text is compared as it is.
            if (sValComp != null && (sValComp.indexOf("$value(") != -1 || sValComp.indexOf("$repeatingvalue(") != -1)) {
                try {
                    D2DollarDataResolver dataResolver = new D2DollarDataResolver(sysObject.getSession());
                    dataResolver.put(sysObject);
                    String actionValueReplaced = D2DollarReplace.getString(sValComp, dataResolver);
                    LOG.debug("D2TestCondition::testAttribute Replace {} => {}", sValComp, actionValueReplaced);
                    sValComp = actionValueReplaced;
                } catch (Exception e) {
                    LOG.error("{}", e);
                }
            }

            int dataType = sysObject.getAttrDataType(sAttr);
            // Dates are compared as the epoch milliseconds of local midnight, so hours and minutes
            // never affect the result; null, empty or "nulldate" becomes "0", the same string a
            // null-date attribute value yields below.
            if (dataType == IDfType.DF_TIME) {
                if (sValComp == null || sValComp.length() <= 0  || sValComp.equalsIgnoreCase("nulldate")) {
                    sValComp = "0";
                } else if (sValComp.equalsIgnoreCase("$TODAY")) {
                    // clear() drops the time fields before the date is set again, so "$TODAY" is
                    // 00:00:00.000 today in the JVM default time zone.
                    Calendar dToday = Calendar.getInstance();
                    int year = dToday.get(Calendar.YEAR);
                    int month = dToday.get(Calendar.MONTH);
                    int day = dToday.get(Calendar.DAY_OF_MONTH);
                    dToday.clear();
                    dToday.set(year, month, day);
                    sValComp = String.valueOf(dToday.getTimeInMillis());
                } else {
                    // The text is parsed with the French locale and the session's time zone; text
                    // that cannot be parsed fails the condition at once without any comparison.
                    IDfTime dateValComp = DfUtilEx.getDfTime(sValComp, Locale.FRANCE, DfSessionUtil.getTimeZoneId(sysObject.getSession()));
                    if (dateValComp == null || dateValComp.getDate() == null) {
                        LOG.info("Error during date conversion =>{}", sValComp);
                        return new D2ConditionReturn(false);
                    }
                    // Since I use IDfTime, I need to clear H:M:S:M
                    Calendar dComp = Calendar.getInstance();
                    dComp.clear();
                    // IDfTime months run from 1 and Calendar months from 0, so a value of 15 March
                    // becomes set(year, 2, 15).
                    dComp.set(dateValComp.getYear(), dateValComp.getMonth() - 1, dateValComp.getDay());
                    sValComp = String.valueOf(dComp.getTimeInMillis());
                }
            } else if (dataType == IDfType.DF_BOOLEAN) {
                // Only "true", "t" (any case) becomes "true"; null, empty, "f" and any other text
                // such as "yes" become "false", matching the booleans read from the attribute.
                if (sValComp == null) {
                    sValComp = Boolean.FALSE.toString();
                } else if ("t".equalsIgnoreCase(sValComp)) {
                    sValComp = Boolean.TRUE.toString();
                } else if ("f".equalsIgnoreCase(sValComp) || sValComp.length() == 0) {
                    sValComp = Boolean.FALSE.toString();
                } else {
                    sValComp = Boolean.valueOf(sValComp).toString();
                }
            }

            // For a repeating attribute each value is tested on its own and the outcomes are kept
            // as "true" or "false" strings for the merge below.
            if (DfTypeUtil.isAttrRepeating(sysObject, sAttr)) {
                List<String> aResult = new ArrayList<String>();
                for (int i = 0; i < sysObject.getValueCount(sAttr); i++) {
                    String sVal = sysObject.getRepeatingString(sAttr, i);
                    // Each stored value is put into the same form as sValComp so that testValue
                    // compares like with like.
                    if (dataType == IDfType.DF_TIME) {
                        IDfTime timeVal = sysObject.getRepeatingTime(sAttr, i);
                        if (timeVal.isNullDate() || timeVal.getDate() == null) {
                            sVal = "0";
                        } else {
                            // Since I use IDfTime, I need to clear H:M:S:M
                            Calendar dtDay = Calendar.getInstance();
                            dtDay.clear();
                            dtDay.set(timeVal.getYear(), timeVal.getMonth() - 1, timeVal.getDay());
                            sVal = String.valueOf(dtDay.getTimeInMillis());
                        }
                    } else if (dataType == IDfType.DF_BOOLEAN) {
                        sVal = Boolean.toString(sysObject.getRepeatingBoolean(sAttr, i));
                    }
                    // testReturn is replaced on every pass, so after the loop it holds the last
                    // value's outcome until the merge overrides it.
                    testReturn = testValue(sVal, sOp, sValComp);
                    aResult.add(Boolean.toString(testReturn.isSuccess()));
                }

                if (sysObject.getValueCount(sAttr) == 0 && sValComp.length() > 0 && ("not_contains".equalsIgnoreCase(sOp) || "not_eq".equalsIgnoreCase(sOp))) {
                    testReturn.setSuccess(true);
                }

                // With no values, the four equality and containment operators compare the type's
                // empty form instead: "false", "0" or "". For example, eq against "" on an empty
                // string attribute passes; other operators leave testReturn at its preset false.
                if (sysObject.getValueCount(sAttr) == 0 && ("eq".equalsIgnoreCase(sOp) || "contains".equalsIgnoreCase(sOp) || "not_contains".equalsIgnoreCase(sOp) || "not_eq".equalsIgnoreCase(sOp))) {
                    if (dataType == IDfType.DF_BOOLEAN) {
                        testReturn = testValue(Boolean.FALSE.toString(), sOp, sValComp);
                    } else if (dataType == IDfType.DF_TIME) {
                        testReturn = testValue("0", sOp, sValComp);
                    } else {
                        testReturn = testValue("", sOp, sValComp);
                    }
                } else if (aResult.size() != 0) {
                    // Positive operators pass if any value matched, while not_eq, not_contains and
                    // not_regexp pass only if every value matched. With values A and B, eq "A"
                    // passes but not_eq "A" gives [false, true] and fails; an unknown operator
                    // fails.
                    boolean bRet = false;
                    if ("eq".equalsIgnoreCase(sOp) && aResult.contains("true")) {
                        bRet = true;
                    } else if ("not_eq".equalsIgnoreCase(sOp) && !aResult.contains("false")) {
                        bRet = true;
                    } else if ("contains".equalsIgnoreCase(sOp) && aResult.contains("true")) {
                        bRet = true;
                    } else if ("not_contains".equalsIgnoreCase(sOp) && !aResult.contains("false")) {
                        bRet = true;
                    } else if ("gt".equalsIgnoreCase(sOp) && aResult.contains("true")) {
                        bRet = true;
                    } else if ("gte".equalsIgnoreCase(sOp) && aResult.contains("true")) {
                        bRet = true;
                    } else if ("lt".equalsIgnoreCase(sOp) && aResult.contains("true")) {
                        bRet = true;
                    } else if ("lte".equalsIgnoreCase(sOp) && aResult.contains("true")) {
                        bRet = true;
                    } else if ("regexp".equalsIgnoreCase(sOp) && aResult.contains("true")) {
                        bRet = true;
                    } else if ("not_regexp".equalsIgnoreCase(sOp) && !aResult.contains("false")) {
                        bRet = true;
                    }
                    testReturn.setSuccess(bRet);
                }
            } else {
                // A single-valued attribute goes through the same normalisation and one testValue
                // call.
                String sVal = sysObject.getString(sAttr);
                if (dataType == IDfType.DF_TIME) {
                    IDfTime timeVal = sysObject.getTime(sAttr);
                    if (timeVal.isNullDate() || timeVal.getDate() == null) {
                        sVal = "0";
                    } else {
                        Calendar dDay = Calendar.getInstance();
                        dDay.clear();
                        dDay.set(timeVal.getYear(), timeVal.getMonth() - 1, timeVal.getDay());
                        sVal = String.valueOf(dDay.getTimeInMillis());
                    }
                } else if (dataType == IDfType.DF_BOOLEAN) {
                    sVal = Boolean.toString(sysObject.getBoolean(sAttr));
                }
                testReturn = testValue(sVal, sOp, sValComp);
            }
        } catch (DfException e) {
            LOG.error("{}", e);
        }

        return testReturn;
    }

    /**
     * Compares sVal with sValComp under the operator named by sOp, matched without regard to case;
     * an unknown operator returns false. eq and not_eq ignore case, while contains and
     * not_contains are case-sensitive substring tests.
     */
    public static ID2ConditionReturn testValue(String sVal, String sOp, String sValComp) {
        ID2ConditionReturn testReturn = new D2ConditionReturn(false);

        // Equal case
        if ("eq".equalsIgnoreCase(sOp)) {
            return new D2ConditionReturn(sVal.equalsIgnoreCase(sValComp));
        }
        // Not equal case
        else if ("not_eq".equalsIgnoreCase(sOp)) {
            return new D2ConditionReturn(!sVal.equalsIgnoreCase(sValComp));
        }
        // Contains
        else if ("contains".equalsIgnoreCase(sOp)) {
            // An empty sValComp is found at index 0, so contains "" always passes and not_contains
            // "" always fails.
            return new D2ConditionReturn((sVal.indexOf(sValComp) >= 0));
        }
        // Not contains
        else if ("not_contains".equalsIgnoreCase(sOp)) {
            return new D2ConditionReturn((sVal.indexOf(sValComp) < 0));
        }
        // Greater then
        else if ("gt".equalsIgnoreCase(sOp)) {
            try {
                // Ordering compares longs when both sides parse, which is why dates were turned
                // into milliseconds; otherwise it falls back to case-insensitive text order, so
                // "10" gt "9" passes numerically but "10a" gt "9" fails because '1' sorts before
                // '9'.
                long lVal = Long.parseLong(sVal);
                long lValComp = Long.parseLong(sValComp);
                testReturn.setSuccess((lVal > lValComp));
            } catch (NumberFormatException e) {
                testReturn.setSuccess((sVal.compareToIgnoreCase(sValComp) > 0));
            }
        }
        // Greater then or equal
        else if ("gte".equalsIgnoreCase(sOp)) {
            try {
                long lVal = Long.parseLong(sVal);
                long lValComp = Long.parseLong(sValComp);
                testReturn.setSuccess((lVal >= lValComp));
            } catch (NumberFormatException e) {
                testReturn.setSuccess((sVal.compareToIgnoreCase(sValComp) >= 0));
            }
        }
        // Less then
        else if ("lt".equalsIgnoreCase(sOp)) {
            try {
                long lVal = Long.parseLong(sVal);
                long lValComp = Long.parseLong(sValComp);
                testReturn.setSuccess((lVal < lValComp));
            } catch (NumberFormatException e) {
                testReturn.setSuccess((sVal.compareToIgnoreCase(sValComp) < 0));
            }
        }
        // Less then or equal
        else if ("lte".equalsIgnoreCase(sOp)) {
            try {
                long lVal = Long.parseLong(sVal);
                long lValComp = Long.parseLong(sValComp);
                testReturn.setSuccess((lVal <= lValComp));
            } catch (NumberFormatException e) {
                testReturn.setSuccess((sVal.compareToIgnoreCase(sValComp) <= 0));
            }
        }
        // regexp
        else if ("regexp".equalsIgnoreCase(sOp)) {
            try {
                // find() accepts a match anywhere in the value, so anchors are needed for a
                // whole-value test; an invalid pattern leaves both regexp and not_regexp at false.
                Matcher mLike = Pattern.compile(sValComp).matcher(sVal);
                testReturn.setSuccess(mLike.find());
            } catch (Exception e) {
                // Nothing to do.
            }
        }
        // not_regexp
        else if ("not_regexp".equalsIgnoreCase(sOp)) {
            try {
                Matcher mLike = Pattern.compile(sValComp).matcher(sVal);
                testReturn.setSuccess(!mLike.find());
            } catch (Exception e) {
                // Nothing to do.
            }
        }

        return testReturn;
    }

    /**
     * Tests whether the IDfUser is a member of the given group. Fails if the group does not exist.
     *
     * @param user
     *            the IDfUser
     * @param sGroup
     *            the group
     * @return the {@link ID2ConditionReturn} containing success flag and errors
     */
    public static ID2ConditionReturn testUserInGroup(IDfUser user, String sGroup) {
        // Stays false when the lookup throws a DfException.
        ID2ConditionReturn testReturn = new D2ConditionReturn(false);
        try {
            // getGroup gives null for an unknown name, which counts as not a member.
            IDfGroup group = user.getSession().getGroup(sGroup);
            if (group == null) {
                testReturn.setSuccess(false);
            } else {
                testReturn.setSuccess(group.isUserInGroup((user).getUserName()));
            }
        } catch (DfException e) {
            // Nothing to do.
        }

        return testReturn;
    }

    /**
     * Runs the given D2 method on the IDfSysObject and succeeds if the method returns the success code.
     *
     * @param sysObject
     *            the IDfSysObject
     * @param sMethodName
     *            the method name
     * @param sArguments
     *            the method arguments
     * @return the {@link ID2ConditionReturn} containing success flag and errors
     */
    public static ID2ConditionReturn testByMethod(IDfSysObject sysObject, String sMethodName, String sArguments) {
        // Arguments are parsed outside the try, and their keys keep the leading dash, so "-id"
        // below overrides any id given in sArguments with the object's id.
        Map arguments = getMapArguments(sArguments);
        ID2ConditionReturn testReturn = new D2ConditionReturn(true);
        try {
            arguments.put("-id", sysObject.getObjectId());
            Map<String, String> methodResult = D2Method.startWithCallerInfo(sysObject.getSession(), sMethodName, Boolean.FALSE, arguments);
            // Success unless the method's "code" entry differs from the success code; a
            // DfException also fails the test.
            if (!methodResult.get("code").equals(D2Method.RETURN_SUCCESS_STR)) {
                testReturn.setSuccess(false);
            }
        } catch (DfException e) {
            LOG.error("{}", e);
            testReturn.setSuccess(false);
        }

        return testReturn;
    }

    /**
     * Tests whether the IDfUser belongs to one of the groups given by an attribute of the IDfSysObject
     * or by a name, optionally translated through a dictionary alias. A name that is not a group is
     * compared with the user name.
     *
     * @param user
     *            the IDfUser
     * @param sysObject
     *            the IDfSysObject
     * @param sSource
     *            "attribute" to read the group names from the attribute sName, otherwise sName is the group
     * @param sName
     *            the attribute name or the group
     * @param sDico
     *            the dictionary used to translate the group names, may be empty
     * @param sAlias
     *            the dictionary alias, the first alias if empty
     * @return the {@link ID2ConditionReturn} containing success flag and errors
     */
    public static ID2ConditionReturn testUserInGroupDicoAlias(IDfUser user, IDfSysObject sysObject, String sSource, String sName, String sDico, String sAlias) {
        ID2ConditionReturn testReturn = new D2ConditionReturn(false);

        // A null or empty source defaults to reading group names from an attribute.
        if (sSource == null || sSource.length() == 0) {
            sSource = "attribute";
        }
        try {
            List<String> lGroupNames = new ArrayList<String>();
            if (sSource.equalsIgnoreCase("attribute")) {
                // As in testAttribute, an attribute the object lacks makes the condition pass.
                if (!sysObject.hasAttr(sName)) {
                   return new D2ConditionReturn(true);
                }
                if (DfTypeUtil.isAttrRepeating(sysObject, sName)) {
                    for (int i = 0; i < sysObject.getValueCount(sName); i++) {
                        // Empty values are skipped, so an attribute holding only empty strings
                        // passes through the check below.
                        if (sysObject.getRepeatingString(sName, i).length() > 0) {
                            lGroupNames.add(sysObject.getRepeatingString(sName, i));
                        }
                    }
                } else {
                    if (sysObject.getString(sName).length() > 0) {
                        lGroupNames.add(sysObject.getString(sName));
                    }
                }
            } else {
                lGroupNames.add(sName);
            }

            // No group name to check means the condition passes.
            if (lGroupNames.size() == 0) {
                return new D2ConditionReturn(true);
            }

            // With a dictionary, each name is swapped for its label under the alias; a missing
            // dictionary, a dictionary without aliases or an unknown alias fails the test.
            if (sDico != null && sDico.length() > 0) {
                ID2Dictionary dictionary = D2Dictionary.getInstanceByName(user.getSession(), sDico);
                if (dictionary == null) {
                    return new D2ConditionReturn(false);
                }

                if (sAlias == null || sAlias.length() == 0) {
                    if (dictionary.getAliasCount() <= 0) {
                        return new D2ConditionReturn(false);
                    }

                    // When no alias is given, the dictionary's first alias is used.
                    sAlias = dictionary.getAliasName(0);
                }

                if (dictionary.findAlias(sAlias) < 0) {
                    return new D2ConditionReturn(false);
                }

                for (int i = 0; i < lGroupNames.size(); i++) {
                    String sGroupName = "";
                    try {
                        String key = lGroupNames.get(i);
                        sGroupName = D2DictionaryCache.getCacheLabel(sysObject.getSession(), sDico, sAlias, sysObject, key, "");
                    } catch (DfException e) {
                    }
                    // A lookup that throws leaves "", which the membership loop skips.
                    lGroupNames.set(i, sGroupName);
                }

            }

            boolean isIntoGroup = false;
            // Stops at the first name that matches. An existing group is checked against the full
            // name list from getAllUsersNames with case-sensitive equality; a name that is not a
            // group is compared with the user name ignoring case.
            for (int i = 0 ; i < lGroupNames.size() && !isIntoGroup ; i++) {
                String  groupName = lGroupNames.get(i);
                if (groupName != null && groupName.length() > 0 ) {
                    IDfGroup group = user.getSession().getGroup(groupName);
                    if (group != null) {
                        isIntoGroup = false;
                        List<String> groupList = DfUserUtil.getAllUsersNames(user.getSession(), groupName);
                        for (int iUser = 0; iUser < groupList.size() && !isIntoGroup; iUser++) {
                            if (groupList.get(iUser).equals(user.getUserName())) {
                                isIntoGroup = true;
                            }
                        }
                    } else {
                        isIntoGroup = user.getUserName().equalsIgnoreCase(groupName);
                    }
                }
            }

            return new D2ConditionReturn(isIntoGroup);
        } catch (DfException e) {
            testReturn.setSuccess(false);
        }

        return testReturn;
    }

    /**
     * Tests permission on a IDfSysObject. Succeeds if the current permit on the object is at least
     * the given permit level.
     *
     * @param sysObject
     *            the IDfSysObject
     * @param sPermit
     *            the permit
     * @return the {@link ID2ConditionReturn} containing success flag and errors
     */
    public static ID2ConditionReturn testPermit(IDfSysObject sysObject, String sPermit) {
        ID2ConditionReturn testReturn = new D2ConditionReturn(false);
        try {
            // sPermit must hold integer text; for example "3" passes when the object's permit is 3
            // or higher, and text that is not a number fails.
            int iPermit = sysObject.getPermit();
            sPermit = sPermit.trim();
            testReturn.setSuccess(Integer.parseInt(sPermit) <= iPermit);
        } catch (DfException e) {
            // Nothing to do.
        } catch (NumberFormatException e) {
            // Nothing to do.
        }
        return testReturn;
    }

    /**
     * Tests the uniqueness of the document.
     *
     * @param sysObject
     *            the IDfSysObject
     * @param sConfigName
     *            the name the configuration
     * @return the {@link ID2ConditionReturn}
     */
    public static ID2ConditionReturn testUniqueness(IDfSysObject sysObject, String sConfigName) {
        // The flag starts true and is never cleared; a DfException from apply only adds its
        // message as an error.
        ID2ConditionReturn testReturn = new D2ConditionReturn(true);
        try {
            D2UniquenessConfig.apply(sysObject, sConfigName);
        } catch (DfException e) {
            testReturn.addError(e.getMessage());
        }
        return testReturn;
    }

    /**
     * Tests the existence of rendition of the document.
     *
     * @param sysObject
     *            the IDfSysObject
     * @param sFormat
     *            the format
     * @return the {@link ID2ConditionReturn}
     */
    public static ID2ConditionReturn testHasRendition(IDfSysObject sysObject, String sFormat) {
        ID2ConditionReturn testReturn = new D2ConditionReturn(false);
        try {
            // The primary content format counts as a rendition, so it is checked before the
            // rendition list; sFormat must not be null.
            if (sFormat.equals(sysObject.getContentType())) {
                testReturn.setSuccess(true);
            } else {
                testReturn.setSuccess(DfObjectUtil.hasRendition(sysObject, sFormat));
            }
        } catch (DfException e) {
            // Nothing to do.
        }
        return testReturn;
    }

    /**
     * Returns the HashMap of the String which contains several keys/values.
     *
     * The string format is : " -key1 value1 -key2 "value2" -keyn value...."
     *
     * @param arguments
     *            the argument String
     * @return the HashMap
     */
    private static Map<String, String> getMapArguments(String arguments) {
        // The pattern needs whitespace before each dash, so a leading space lets the first key
        // match.
        arguments = (!arguments.startsWith(" ")) ? " " + arguments : arguments;

        Map<String, String> result = new HashMap<String, String>();
        // Each key is found as whitespace, dash, word and whitespace, and its value is the text up
        // to the next key. For example, "-a 1 -b \"x y\"" gives {"-a"="1", "-b"="x y"}; a repeated
        // key keeps its last value.
        Matcher matcher = REGEX_ARGS.matcher(arguments);
        int count = 0;
        int beginIndex = 0;
        int endIndex = 0;
        String argName = "";
        String argValue = "";

        while (matcher.find()) {
            // The first match has no earlier key, so only the start of its value is recorded.
            if (count == 0) {
                beginIndex = matcher.end();
            } else {
                endIndex = matcher.start();
                argValue = formatArgumentValue(arguments.substring(beginIndex, endIndex));
                beginIndex = matcher.end();

                // group(1) includes the whitespace before the dash; a leading space is removed
                // from the key here.
                if (argName.startsWith(" ")) {
                    argName = argName.substring(1, argName.length());
                }
                result.put(argName, argValue);
            }
            argName = matcher.group(1);
            count++;
        }

        // The last key takes the rest of the string as its value; with no key found, the map is
        // empty.
        if (argName.length() != 0) {
            argValue = formatArgumentValue(arguments.substring(beginIndex));

            if (argName.startsWith(" ")) {
                argName = argName.substring(1, argName.length());
            }
            result.put(argName, argValue);
        }
        LOG.debug("res-->" + result);
        return result;
    }

    /**
     * Trims the value and removes one pair of enclosing double quotes, so "\"x y\"" becomes "x y"
     * while inner quotes stay.
     */
    private static String formatArgumentValue(String argValue) {
        String result = argValue.trim();
        if (result.startsWith("\"") && result.endsWith("\"")) {
            result = result.substring(1, result.length() - 1);
        }
        return result;
    }
}
