package wt.access.agreement;

import com.ptc.core.meta.common.TypeIdentifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.util.WTInvalidParameterException;

/**
 * Collects security label name/value pairs grouped by agreement type; a type appears only after at
 * least one pair has been added for it.
 */
public final class AdditionalEvaluationParameters
{
    static final int LABEL_INDEX = 0;
    static final int VALUE_INDEX = 1;

    // Map<TypeIdentifier, Map<String labelName, String labelValue>>
    private Map<TypeIdentifier, Map<String, String>> agreementTypesAndSecurityLabels = new HashMap<TypeIdentifier, Map<String, String>>();

    /**
     * Add a label name and its corresponding value to a TypeIdentifier, with eventual creating of this TypeIdentifier's agreementTypesAndSecurityLabels map element.
     * @param typeIdentifier
     * @param labelName
     * @param labelValue
     * @throws WTInvalidParameterException
     *          if typeIdentifier or labelName or labelValue is null.
     */
    public void add (TypeIdentifier typeIdentifier, String labelName, String labelValue)
        throws WTInvalidParameterException
    {
        // All three arguments must be non-null; the null check on typeIdentifier reports itself as
        // "agreementType".
        if (typeIdentifier == null) throw new WTInvalidParameterException("agreementType argument is null");
        if (labelName == null) throw new WTInvalidParameterException("labelName argument is null");
        if (labelValue == null) throw new WTInvalidParameterException("labelValue argument is null");

        Map<String, String> securityLabelsAndValues = null;

        securityLabelsAndValues = agreementTypesAndSecurityLabels.get(typeIdentifier);

        // The inner map is created lazily on the first label for a type, so no type key ever maps
        // to null.
        if (securityLabelsAndValues == null)
        {
            securityLabelsAndValues = new HashMap<String, String>();
            agreementTypesAndSecurityLabels.put(typeIdentifier, securityLabelsAndValues);
        }

        // A repeated label name for the same type replaces the earlier value; the last add wins.
        securityLabelsAndValues.put(labelName, labelValue);
    }

    /**
     * Retrieve a set of all TypeIdentifiers for which label:value pairs have been obtained.  May be empty but not null.
     * @return a set of TypeIdentifiers for which label:value pairs have been set.
     */
    public Set<TypeIdentifier> getAgreementTypes ()
    {
        Set<TypeIdentifier> agreementTypes = null;

        // The field is initialised at declaration and never reassigned here, so the keySet branch
        // is the one taken.
        if (agreementTypesAndSecurityLabels != null)
            agreementTypes = agreementTypesAndSecurityLabels.keySet();
        else
            agreementTypes = new HashSet<TypeIdentifier>();

        return agreementTypes;
    }

    /**
     * Retrieve map of all labels and values for a given TypeIdentifier.  May be empty but not null.
     * @param typeIdentifier
     *          the TypeIdentifier whose labels and values are retrieved.
     */
    public Map<String, String> getSecurityLabelsAndValues (TypeIdentifier typeIdentifier)
    {
        Map<String, String> securityLabelsAndValues = null;

        if (agreementTypesAndSecurityLabels != null)
            securityLabelsAndValues = agreementTypesAndSecurityLabels.get(typeIdentifier);

        if (securityLabelsAndValues == null)
            securityLabelsAndValues = new HashMap<String, String>();

        return securityLabelsAndValues;
    }

    public boolean isEmpty ()
    {
        return agreementTypesAndSecurityLabels.isEmpty();
    }

    public String toString ()
    {
        StringBuilder details = new StringBuilder();

        if (! agreementTypesAndSecurityLabels.isEmpty())
        {
            details.append("agreementTypesAndSecurityLabels:");

            // Iterate over TypeIdentifiers.

            Iterator<TypeIdentifier> i = agreementTypesAndSecurityLabels.keySet().iterator();
            Iterator<Map.Entry<String, String>> j = null;

            while (i.hasNext())
            {
                TypeIdentifier typeIdentifier = i.next();
                details.append("\n   Type: " + typeIdentifier);

                Map<String, String> labels = agreementTypesAndSecurityLabels.get(typeIdentifier);

                // Iterate over labels and values for each TypeIdentifier.

                if (! labels.isEmpty())
                {
                    details.append("; Labels: ");

                    j = labels.entrySet().iterator();

                    while (j.hasNext())
                    {
                        Map.Entry<String, String> label = j.next();
                        // Each pair is written as "<name=value>,", so the list keeps a trailing
                        // comma.
                        details.append("<" + (String) label.getKey() + "=" + (String) label.getValue() + ">,");
                    }
                }
                else
                    details.append("\n    Labels: " + labels);
            }
        }
        else
            details.append("agreementTypesAndSecurityLabels: " + agreementTypesAndSecurityLabels);

        return details.toString();
    }
}
