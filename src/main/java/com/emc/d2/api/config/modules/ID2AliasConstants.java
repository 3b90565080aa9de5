package com.emc.d2.api.config.modules;

/**
 * This interface contains constants used to describe the aliases which can be used in a module.
 *
 *
 */
public interface ID2AliasConstants {
    /** $USER : alias to used to replace by current user name */
    @Deprecated
    String ALIAS_USER = "$USER";
    /**
     * $USER_GROUPS : alias to used to replace by groups of current user (comma separated)
     */
    String ALIAS_USER_GROUPS   = "$USER_GROUPS";
    /**
     * D2TestCondition.testAttribute matches "$USER" and "$TODAY" as literal strings, not through
     * these constants, so changing a value here does not change those checks.
     */
    String ALIAS_USER_TICKET   = "$USER_TICKET";


    /** $DOCBASE : alias to used to replace by current docbase name */
    @Deprecated
    String ALIAS_DOCBASE       = "$DOCBASE";
    /** $TODAY : alias to used to replace by current date */
    String ALIAS_TODAY         = "$TODAY";
    /** $NOW : alias to used to replace by current date */
    String ALIAS_NOW           = "$NOW";
    /** $FILENAME : alias to used to replace by the filename of current file */
    String ALIAS_FILENAME      = "$FILENAME";

    /** $DATE : function name used for getting date value of element */
    String DOLLAR_FUNCTION_DATE             = "$DATE";
    String FUNCT_DATEADD                    = "$DATEADD";
    String FUNCT_DATEFLOOR                  = "$DATEFLOOR";
    String FUNCT_DATETOSTRING               = "$DATETOSTRING";
}
