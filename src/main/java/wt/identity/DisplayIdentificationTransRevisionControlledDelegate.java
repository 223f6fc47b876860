/*
 * Concept-identity delegate for revision-controlled objects whose identifier is built from
 * prefetched name and number values.
 */
package wt.identity;

import java.util.Map;

import wt.enterprise.RevisionControlled;

public final class DisplayIdentificationTransRevisionControlledDelegate extends DisplayIdentificationRevisionControlledDelegate {

	public String[] getAttributes(){
    	return new String[] {"number","name"};
    }

    protected void initializeConceptIdentity(Object in, Map<String,Object> values) {

        if (VERBOSE) System.out.println("DisplayIdentificationTransRevisionControlledDelegate: initializeConceptIdentity");

        // Other objects leave the concept identity unchanged; otherwise the master's identity gets
        // an identifier from the map's name and number.
        if (in instanceof RevisionControlled) {
            StandardDisplayIdentity standardDisplayId = (StandardDisplayIdentity) IdentityFactory.getDisplayIdentity(((RevisionControlled)in).getMaster(), includeLabels.booleanValue());
            standardDisplayId.setDisplayIdentifier(getIdentifierFromNameNumberValues(values.get("name"), values.get("number"), in));
            this.setConceptIdentity(standardDisplayId);
        }
    }
}
