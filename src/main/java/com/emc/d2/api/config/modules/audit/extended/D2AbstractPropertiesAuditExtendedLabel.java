/*
 * Builds a one-line summary of the attribute changes recorded in an audit-trail object, which
 * subclasses append to their event label. getProperties loads the audit trail named by the row's
 * r_object_id and walks its audit data. It keeps only the attributes the audit configuration marks
 * as audited, rendering each as old and new values, as added and removed values, or as the new
 * value alone. Value lists are first normalised, and each value is then printed as a date, as a
 * mapped value or as raw text. The result is an empty string when no audit configuration is set.
 */
package com.emc.d2.api.config.modules.audit.extended;

import com.documentum.fc.client.IDfAuditData;
import com.documentum.fc.client.IDfAuditTrail;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfList;
import com.documentum.fc.common.DfValue;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;
import com.documentum.fc.common.IDfValue;
import com.emc.common.dctm.objects.DfAuditDump;
import com.emc.common.java.utils.StringUtil;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class D2AbstractPropertiesAuditExtendedLabel extends D2AbstractAuditExtendedLabel implements ID2AuditExtendedLabel
{
   /**
    * Instance logger named after the concrete subclass, used to report the tolerated
    * malformed-audit-data error.
    */
   protected Logger LOG = LoggerFactory.getLogger(getClass());

   protected String getProperties() throws DfException
   {
      StringBuffer l_result = new StringBuffer();

      // Without an audit configuration there is no attribute filter, so the empty buffer is
      // returned and subclasses append nothing.
      if (m_auditConfig != null)
      {
         IDfId l_id = m_collection.getId("r_object_id");
         // Fetches the audit-trail object for this row. The cast requires r_object_id to name an
         // audit trail.
         IDfAuditTrail l_ad = (IDfAuditTrail) getSession().getObject(l_id);
   
         try 
         { // Iterate through all of the audited properties and keep
           // those listed in the audit configuration.
       
            IDfList l_vector = l_ad.getAuditData();
      
            String l_attrNameListOld = l_ad.getString("attribute_list_old");
            // Old values count only when attribute_list_old is non-empty. Otherwise both the
            // old-values and only-changes branches are skipped, and each attribute shows its new
            // value alone.
            boolean l_hasOldValues = StringUtil.isNullOrEmpty(l_attrNameListOld) == false;
      
            for (int i = 0; i < l_vector.getCount(); ++i)
            {
               IDfAuditData l_auditData = (IDfAuditData)l_vector.get(i);
               String l_attrName = l_auditData.getAttributeName();
               
               if (m_auditConfig.isAuditedProperty(l_attrName))
               {
                  String l_attrNameLabel = getAttributeBundle().getLabel(m_collection.getString("object_type"), l_attrName, l_attrName);
                  // Remembered so that an attribute with no net change can be rolled back together
                  // with its separator.
                  int l_lengthBeforeAttr = l_result.length();
      
                  // The separator goes in before each attribute, so the first one has no leading
                  // comma.
                  if (l_result.length() != 0)
                  {
                     l_result.append(", ");
                  }
      
                  // Both sides are normalised the same way so that getDiff compares like with
                  // like.
                  IDfList l_oldValues = removeEmptyValue(getCheckedList(l_auditData.getOldValues()));
                  IDfList l_newValues = removeEmptyValue(getCheckedList(l_auditData.getNewValues()));
      
                  // For example, title changed from A to B renders as Title: old value = "A", new
                  // value = "B", with the bundle labels defaulting to "old value" and "new value".
                  if ((l_hasOldValues == true) && (m_auditConfig.isAuditOldValues(l_attrName) == true))
                  {
                     l_result.append(l_attrNameLabel);
                     l_result.append(": ");
                     l_result.append(getAuditBundle().getLabel("_oldValueLabel", "old value"));
                     l_result.append(" = \"");
                     l_result.append(getAuditValuesAsString(l_attrName, l_oldValues));
                     l_result.append("\", ");
                     l_result.append(getAuditBundle().getLabel("_newValueLabel", "new value"));
                     l_result.append(" = \"");
                     l_result.append(getAuditValuesAsString(l_attrName, l_newValues));
                     l_result.append('"');
                  }
                  else if ((l_hasOldValues == true) && (m_auditConfig.isAuditOnlyChanges(l_attrName) == true))
                  {
                     // The difference is taken in both directions: new [a, b] against old [b, c]
                     // gives added [a] and removed [c].
                     IDfList l_addedValues = getDiff(l_newValues, l_oldValues);
                     IDfList l_removedValues = getDiff(l_oldValues, l_newValues);
      
                     if ((l_addedValues.getCount() != 0) || (l_removedValues.getCount() != 0))
                     {
                        l_result.append(l_attrNameLabel);
                        l_result.append(": ");
                     
                        if (l_addedValues.getCount() != 0)
                        {
                           l_result.append(getAuditBundle().getLabel("_addedLabel", "added"));
                           l_result.append(" \"");
                           l_result.append(getAuditValuesAsString(l_attrName, l_addedValues));
                           l_result.append('"');
                        }
      
                        if (l_removedValues.getCount() != 0)
                        {
                           if (l_addedValues.getCount() != 0)
                           {
                              l_result.append(", ");
                           }
                           
                           l_result.append(getAuditBundle().getLabel("_removedLabel", "removed"));
                           l_result.append(" \"");
                           l_result.append(getAuditValuesAsString(l_attrName, l_removedValues));
                           l_result.append('"');
                        }
                     }
                     else
                     {
                        // With no additions and no removals, truncating to the saved length drops
                        // both the label and the ", " appended before it.
                        l_result.setLength(l_lengthBeforeAttr);
                     }
                  }
                  else
                  {
                     // Used when the record has no old values or neither per-attribute flag is
                     // set.
                     l_result.append(l_attrNameLabel);
                     l_result.append(" = ");
                     l_result.append('"');
                     l_result.append(getAuditValuesAsString(l_attrName, l_newValues));
                     l_result.append('"');
                  }
               }
            }
         }
         catch (DfException dfe)
         {
            // Any other message id is rethrown. On the tolerated id, text already appended for the
            // attribute being processed stays in the result.
            String l_error = dfe.getMessageId();
            
            if (l_error.equals("DM_AUDITTRAIL_INCORRECT_AUDITDATA_FORMAT"))
            {
               // Malformed audit data: keep what was built so far
               LOG.warn("DM_AUDITTRAIL_INCORRECT_AUDITDATA_FORMAT Error. Ignoring this");
            }
            else
            {
               throw dfe;
            }
         }
      }

      return l_result.toString();
   }

   private IDfList getCheckedList(IDfList p_values) throws DfException
   {
      IDfList l_result;
      
      // Lists whose element type is 1024 are rebuilt as values made from each element's toString.
      // Any other list is returned as the same instance.
      if (p_values.getElementType() == 1024)
      {
         l_result = new DfList();
         
         for (int i = 0; i < p_values.getCount(); ++i)
         {
            l_result.appendValue(new DfValue(p_values.get(i).toString()));
         }
      }
      else
      {
         l_result = p_values;
      }
      
      return l_result;
   }
   
   private String getAuditValuesAsString(String p_attrName, IDfList p_list) throws DfException
   {
      StringBuffer l_result = new StringBuffer();
      
      for (int i = 0; i < p_list.getCount(); ++i)
      {
         if (l_result.length() != 0)
         {
            l_result.append(", ");
         }
         
         IDfValue l_value = p_list.getValue(i);
         
         // Specific date format check
         try
         {
            // Each value is first tried as a date in the audit date format. Any exception, from
            // parsing or otherwise, falls through to the mapping or the raw value.
            Date l_date = DfAuditDump.AUDIT_DATE_FORMAT.parse(l_value.toString());
            // A time of exactly 00:00:00 is printed as date only, while 00:00:01 prints with its
            // time.
            boolean l_hideTime = l_date.getHours() == 0 && l_date.getMinutes() == 0 && l_date.getSeconds() == 0;
            
            l_result.append(getDateFormat().format(l_date, l_hideTime == false));
         }
         catch (Exception l_e)
         {
            // With a mapping, the stored value is translated for this object type and attribute.
            // Without one, the raw value is appended.
            if (getMapping() != null)
            {
               l_result.append(getMapping().getMappingValue(getSession(), getObjectType(), p_attrName, l_value.toString()));
            }
            else
            {
               l_result.append(l_value);
            }
         }
      }

      return l_result.toString();
   }

   private IDfList getDiff(IDfList p_from, IDfList p_substract) throws DfException
   {
      IDfList l_result = new DfList();
      
      for (int i = 0; i < p_from.getCount(); ++i)
      {
         IDfValue l_value = p_from.getValue(i);
         
         // Empty values never count as added or removed. Each element of p_from is tested on its
         // own, so duplicates missing from p_substract each appear in the result.
         if (StringUtil.isNullOrEmpty(l_value.toString()) == false &&
             p_substract.findValueIndex(l_value) == -1)
         {
            l_result.appendValue(l_value);
         }
      }
      
      return l_result;
   }
   
   private IDfList removeEmptyValue(IDfList p_values) throws DfException
   {
      IDfList l_result;
      
      // Empty and single-element lists are returned untouched, so a lone empty value survives:
      // [""] stays [""], while ["", "x"] becomes ["x"].
      if (p_values.getCount() > 1)
      {
         l_result = new DfList();

         for (int i = 0; i < p_values.getCount(); ++i)
         {
            IDfValue l_value = p_values.getValue(i);
            
            if (StringUtil.isNullOrEmpty(l_value.toString()) == false)
            {
               l_result.appendValue(l_value);
            }
         }
      }
      else
      {
         l_result = p_values;
      }
      
      return l_result;
   }
}
