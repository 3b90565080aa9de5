/*
 * Declares the persistent-object contract for the d2_link_checkout type; it adds no methods, only
 * string constants for the type name, three attribute names and one further key.
 */
package com.emc.d2.api.d2link;

import com.emc.common.dctm.objects.IDfPersistentObjectEx;

public interface ID2LinkCheckout extends IDfPersistentObjectEx
{
    public static final String D2_LINK_CHECKOUT = "d2_link_checkout";
    public static final String ATTR_DOCUMENT_ID  = "document_id";
    public static final String ATTR_LOCAL_MACHINE = "local_machine";
    public static final String ATTR_USER_NAME = "user_name";
    public static final String IS_D2LINK_CHECKOUT = "isD2LinkCheckout";
}
