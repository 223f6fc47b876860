package wt.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import wt.access.configuration.SecurityLabelsConfiguration;
import wt.access.configuration.SecurityLabelsHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

/**
 * Static helpers that resolve security label names and values against the active security labels
 * configuration.
 */
public class UpdateSecurityLabelsHelper
{
   /**
    * Compared exactly against column headers, case included.
    */
   protected static final String OBJECT_IDENTIFIER = "Object Identifier";
   
   /**
    * Determines whether the security label value identified by arguments <code>slName</code>, <code>value</code> 
    * is disabled in the active security labels configuration. For custom security labels the label
    * itself is checked and <code>value</code> is ignored.
    * 
    * @param slName - the name of a security label.
    * 
    * @param value - the value of a security label named in argument <code>slName</code>. 
    * 
    * @return <code>true</code> if the security label (for custom labels) or the security label value
    * is not enabled in the active security labels configuration. 
    * 
    * @throws WTException 
    */
   protected static boolean isValueDisabled(final String slName, final String value) throws WTException
   {
      if (SecurityLabelsHelper.isCustomLabel(slName))
      {
         //Custom security labels are not assigned any value.
         return !SecurityLabelsConfiguration.getSecurityLabelsConfiguration().getSecurityLabel(slName).isEnabled();
      }
      else { return !SecurityLabelsConfiguration.getSecurityLabelsConfiguration().getSecurityLabelValue(slName, value).isEnabled(); }
   }
   
   /**
    * Obtains the <code>WTPrincipal</code> identified by ufid, argument <code>ufid</code>.
    * Please note that <b>this method does not check that ufid is a valid identifier.</b>   
    * 
    * @param   ufid  The string form of a <code>WTPrincipal</code>'s universal unique identifier (UFID). 
    * 
    * @return      The principal for the ufid, or <code>null</code> if the ufid could not be split
    *              into its parts.
    * 
    * @exception   WTException  
    *  
    */
   protected static WTPrincipal getPrincipalFromUfid(final String ufid) throws WTException
   {
      // Splits on the last two '|' characters. "p|q|x.y.z" looks up "p" with domain "z.y.x", and
      // the middle part is dropped. Fewer than two '|', a blank first part or a blank domain
      // returns null.
      final int index1 = ufid.lastIndexOf('|');
      if(index1 != -1)
      {
         final String domainRef = ufid.substring(index1 + 1);
         final String username_orgName = ufid.substring(0, index1);
         final int index2 = username_orgName.lastIndexOf('|');
         if(index2 != -1)
         {
            final String orgName = username_orgName.substring(0, index2);
            final String domainDepth = getServiceByDomain(domainRef);
            if(domainDepth != null && !orgName.trim().equals("") && !domainDepth.trim().equals(""))
            {
               return OrganizationServicesHelper.manager.getPrincipalByDN(orgName, domainDepth);
            }
         }
      }
      return null;
   }
   
   // Reverses the dot-separated segments of the domain reference.
   protected static String getServiceByDomain(final String domainRef)
   {
      // "a.b.c" gives "c.b.a". A name without '.' is returned as is. Empty segments are kept, so
      // "a." gives ".a".
      final StringBuffer serviceBuffer = new StringBuffer();
      
      int index = domainRef.lastIndexOf('.');
      if (index == -1)
      {
         return domainRef;
      }
      
      String value = domainRef;
      while(index != -1)
      {
         final String temp = value.substring(index+1);
         serviceBuffer.append(temp+".");
         value = value.substring(0, index);
         index = value.lastIndexOf('.');
      }
      
      // adding the domain depth section
      serviceBuffer.append(value);
      
      return serviceBuffer.toString();
   }
   
   /**
    * Only the Object Identifier column and columns named like a key of the map are checked for
    * repeats, by exact case-sensitive match. Other columns may repeat freely.
    */
   protected static boolean headerHasDuplicates(final List<String> tsvColumnNames, final Map<String,String> securityLabelNames_innerValues) 
   { 
      final List<String> visitedNames = new ArrayList<String>();
      boolean duplicate = false;
      for(final String columnName : tsvColumnNames)
      {
         if(columnName.equals(OBJECT_IDENTIFIER) || securityLabelNames_innerValues.containsKey(columnName))
         {
            if(visitedNames.contains(columnName)) { duplicate = true; break; }
            else { visitedNames.add(columnName); }
         }
      }
      return duplicate;
   }
   
   // Create a hashmap of security label names localized to English mapped to security label names. 
   // Security label names are inner values.
   protected static Map<String,String> setLocalizedSLNames() throws WTInvalidParameterException, WTException
   {
      Map<String,String> localizedSecurityLabelNames_innerValues = new HashMap<String,String>();
      for (final String innerValue_securityLabelName : SecurityLabelsConfiguration.getSecurityLabelsConfiguration().getSecurityLabels().keySet())
      {
         final String localizedSLName = com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelName(innerValue_securityLabelName, Locale.ENGLISH);
         // If two labels share an English name, the one put last wins, and the iteration order of
         // the configuration's label names decides which.
         localizedSecurityLabelNames_innerValues.put(localizedSLName, innerValue_securityLabelName);
      }
      return localizedSecurityLabelNames_innerValues;
   }
   
   // Create a hashmap of security label names mapped to hashmaps of English-localized security label values to inner values.
   // Custom security labels are skipped.
   protected static Map<String, Map<String, String>> setSLNameToLocalizedValuesMap() throws WTInvalidParameterException, WTException
   {
      Map<String, Map<String, String>> securityLabelNamesToLocalizedValuesMap_securityLabelValuesMap = new HashMap<String, Map<String,String>>();
      Map<String, Set<String>> securityLabelNamesToLabelValuesMap = SecurityLabelsConfiguration.getSecurityLabelsConfiguration().getSecurityLabelsAndValues();
      for (final String innerValue_securityLabelName : securityLabelNamesToLabelValuesMap.keySet())
      {
         // Custom labels have no values, so they get no entry in the result.
         if (SecurityLabelsHelper.isCustomLabel(innerValue_securityLabelName)) { continue; }
         Map<String, String> localizedSLValuesToSLValueInnerValuesMap = new HashMap<String, String>();
         Set<String> labelValues_innerValues = securityLabelNamesToLabelValuesMap.get(innerValue_securityLabelName);
         for (final String slValue_innerValue : labelValues_innerValues)
         {
            final String slValueLocalized = com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelValue(innerValue_securityLabelName, slValue_innerValue, Locale.ENGLISH);
            // Same rule for values: two values with the same English text keep only the last one.
            localizedSLValuesToSLValueInnerValuesMap.put(slValueLocalized, slValue_innerValue);
         }
         securityLabelNamesToLocalizedValuesMap_securityLabelValuesMap.put(innerValue_securityLabelName, localizedSLValuesToSLValueInnerValuesMap);
      }
      return securityLabelNamesToLocalizedValuesMap_securityLabelValuesMap;
   }
}
