package com.emc.d2.api;

import com.emc.common.java.utils.AbstractVersion;

/**
 * This class represents API version.
 */
public final class D2ApiVersion extends AbstractVersion {

}
