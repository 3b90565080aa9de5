/*
 * Chooses the PDF encoding for a font by mapping its family name through a resource bundle,
 * falling back to Identity-H when the bundle has no entry.
 */
package com.emc.d2.api.config.fonts;

import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.bundles.MultiResourceBundle;
import com.emc.common.java.utils.ClassUtil;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import org.slf4j.Logger;

/**
 * Font encoding forced.
 * Some fonts uses wrong encoding like "MingLiU".
 * 
 */
public class D2FontEncoding
{
    private static final Logger LOG = C6Logger.getAPILogger(D2FontEncoding.class.getName());
    private static MultiResourceBundle s_bundle;
    
    static
    {
        // Loads the bundle named after this class, then merges in a custom bundle named from the
        // base class name if one loads. Any failure there is swallowed, leaving only the base
        // bundle.
        s_bundle = MultiResourceBundle.getBundle(D2FontEncoding.class.getName()); 
        try
        {
            MultiResourceBundle customBundle = MultiResourceBundle.getBundle(ClassUtil
                .getBaseClassName(D2FontEncoding.class));
            s_bundle.addBundle(customBundle);
        }
        catch (Throwable ex)
        {
            // No customized configuration
        }
    }

    public static String getEncoding(String fontName)
    {
        Font font = FontFactory.getFont(fontName);
        String familyName = font.getFamilyname();
        // Tries the exact family name, then its lower-case form. For example, a family "Courier"
        // with neither key in the bundle yields Identity-H.
        String result = s_bundle.getString(familyName, null);
        if (result == null)
            result = s_bundle.getString(familyName.toLowerCase(), null);
        if (result == null)
            result = BaseFont.IDENTITY_H;

        LOG.trace("Encoding for {}({}) is {}", fontName, familyName, result);
        return result;
    }
}
