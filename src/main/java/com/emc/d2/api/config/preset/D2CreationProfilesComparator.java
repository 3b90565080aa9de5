/*
 * Orders XmlNode elements by their for_linked_document attribute as case-sensitive text, so
 * "false" sorts before "true", then by object name ignoring case. String.valueOf turns a null
 * attribute into the text "null", so it sorts instead of throwing.
 */
package com.emc.d2.api.config.preset;

import com.documentum.fc.common.DfDocbaseConstants;
import com.emc.common.java.xml.XmlNode;

import java.util.Comparator;

public class D2CreationProfilesComparator implements Comparator<XmlNode> {

    @Override
    public int compare(XmlNode node1, XmlNode node2) {
        int result = String.valueOf(node1.getAttribute("for_linked_document"))
                .compareTo(String.valueOf(node2.getAttribute("for_linked_document")));
        if (result == 0) {
            return String.valueOf(node1.getAttribute(DfDocbaseConstants.OBJECT_NAME))
                    .toLowerCase()
                    .compareTo(String.valueOf(node2.getAttribute(DfDocbaseConstants.OBJECT_NAME)).toLowerCase()
                            );
        } else {
            return result;
        }
    }

}
