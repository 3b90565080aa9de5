/*
 * Declares the $USER and $DOCBASE token strings as shared constants.
 */
package com.emc.d2.api.dollaritem;

public interface ID2Dollar
{
    final String USER ="$USER";
    final String DOCBASE ="$DOCBASE";
}
