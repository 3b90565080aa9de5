/*
 * Exception type that extends DfException and adds no members of its own.
 */
package com.emc.common.dctm.contents;

import com.documentum.fc.common.DfException;

public class D2ContentMoverGetBocsUploadUrlSuccessful extends DfException {

}
