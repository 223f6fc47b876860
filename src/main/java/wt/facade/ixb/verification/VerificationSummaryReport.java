package wt.facade.ixb.verification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.util.WTMessage;

public class VerificationSummaryReport {
    protected  String                       veriResource    = ixVerificationResource.class.getName();

    private List<VerificationDiffData>      diffs           = new ArrayList<VerificationDiffData>();

    /**
     * If either report or its data is null, diffs stays an empty list rather than null.
     */
    public VerificationSummaryReport(VerificationReport oldSceneData, VerificationReport newSceneData){
        if( oldSceneData != null && oldSceneData.getVerificationData() != null &&
                newSceneData != null && newSceneData.getVerificationData() != null){
            diffs = compare(oldSceneData.getVerificationData(), newSceneData.getVerificationData());
        }
    }

    protected List<VerificationDiffData> compare(Map<String, List<VerificationData>> oldSceneData, Map<String, List<VerificationData>> newSceneData){
        List<VerificationData> oldList = new ArrayList<VerificationData>();
        List<VerificationData> newList = new ArrayList<VerificationData>();

        // Map keys & values to a list of VerificationData
        for(Map.Entry<String, List<VerificationData>> oldEntry : oldSceneData.entrySet()){
            VerificationData data = new VerificationData(oldEntry.getKey(), oldEntry.getValue());
            // Top-level keys are marked raw so they are written as they are, not looked up as
            // resource keys.
            data.setIsRawData(true);
            oldList.add(data);
        }

        for(Map.Entry<String, List<VerificationData>> newEntry : newSceneData.entrySet()){
            VerificationData data = new VerificationData(newEntry.getKey(), newEntry.getValue());
            data.setIsRawData(true);
            newList.add(data);
        }

        // generates a List of VerificationDiffData representing the differences between two Lists of VerificationData
        return createDiffs(oldList, newList, true);
    }

    /**
     * Old entries keep their order and come first, followed by new entries that had no old key
     * match.
     */
    protected List<VerificationDiffData> createDiffs(List<VerificationData> oldList, List<VerificationData> newList, boolean localize){
        List<VerificationDiffData> diffs = new ArrayList<VerificationDiffData>();

        // A null old list returns no diffs at all, even when the new list has entries.
        if( oldList != null ){
            // Either a String[] pair or a nested List of diffs; it is set anew for every entry
            Object nextDiffValue = null;

            VerificationData oldData = null;
            VerificationData newData = null;
            VerificationData matchingNewData = null;

            int i = 0;

            // A null new list makes every old entry appear with a new value of "0".
            if( newList == null ){
                // create blank ArrayList
                newList = new ArrayList<VerificationData>();
            }

            // Go through all entries of older data
            for(VerificationData next : oldList){
                oldData = next;
                matchingNewData = null;

                // Get value from old entry
                Object oldValue = oldData.getValue();
                Object newValue = null;

                // Find matching data from the newList and remove it from there
                matchingNewData = removeMatchingVerificationData(oldData, newList);

                if (matchingNewData != null) {
                    newData = matchingNewData;
                    newValue = newData.getValue();
                }

                // If one side is a String and the other a List, the List side is shown as "0".
                if (newValue instanceof String || oldValue instanceof String) {
                    // One of the two items is a String so we should be comparing
                    // Strings to Strings
                    nextDiffValue = new String[]{zeroForNull(oldValue instanceof String ? (String)oldValue : null), zeroForNull(newValue instanceof String ? (String)newValue : null)};
                } else if(oldValue instanceof List || newValue instanceof List){
                    // One of the two items is a List so we should try to
                    // follow down the List path for the compare using recursion
                    List<VerificationData> nextOldList = (List<VerificationData>)oldValue;
                    List<VerificationData> nextNewList = newValue == null ? null : new ArrayList<VerificationData>((List<VerificationData>)newValue);

                    // recursive call to follow down List path to compare underlying Strings
                    nextDiffValue = createDiffs(nextOldList, nextNewList, localize);
                } else {
                    nextDiffValue = new String[]{zeroForNull(oldValue == null ? null : oldValue.toString()), zeroForNull(newValue == null ? null : newValue.toString())};
                }

                String key = oldData.getKey();
                if (localize && ! oldData.isRawData()) {
                    key = WTMessage.getLocalizedMessage(veriResource, oldData.getKey());
                }

                // When neither value is a String or a List, nextDiffValue holds this entry's values as text.
                VerificationDiffData diffData = new VerificationDiffData(key, nextDiffValue);
                // add into return diffs list
                diffs.add(diffData);
            }

            // Remaining entries of the newer data had no match in the older data
            for( ; i < newList.size(); i++){
                newData = newList.get(i);

                // No old value exists for these entries
                Object oldValue = null;
                Object newValue = newData.getValue();

                if(oldValue instanceof String || newValue instanceof String){
                    // One of the two items is a String so we should be comparing
                    // Strings to Strings
                    nextDiffValue = new String[]{zeroForNull((String) oldValue), zeroForNull((String) newValue)};
                } else if(oldValue instanceof List || newValue instanceof List){
                    // One of the two items is a List so we should try to
                    // follow down the List path for the compare using recursion
                    List<VerificationData> nextOldList = (List<VerificationData>)oldValue;
                    List<VerificationData> nextNewList = (List<VerificationData>)newValue;

                    // recursive call to follow down List path to compare underlying Strings
                    nextDiffValue = createDiffs(nextOldList, nextNewList, localize);
                } else {
                    nextDiffValue = new String[]{zeroForNull(null), zeroForNull(newValue == null ? null : newValue.toString())};
                }

                String key = newData.getKey();
                if (localize && ! newData.isRawData()) {
                  key = WTMessage.getLocalizedMessage(veriResource, newData.getKey());
                }
                VerificationDiffData diffData = new VerificationDiffData(key, nextDiffValue);
                // add into return diffs list
                diffs.add(diffData);
            }


        }
        return diffs;
    }

    private String zeroForNull(String value)
    {
    	// A missing value is written as "0", so an absent entry and a real "0" look the same.
    	if (value == null) return "0";
    	return value;
    }

    // Returns the matching VerificationData removed from searchData, or null when no match is found.
    protected VerificationData removeMatchingVerificationData(VerificationData fromData, List<VerificationData> searchData){
        VerificationData match = null;

        for(Iterator<VerificationData> itr = searchData.iterator(); itr.hasNext();){
            VerificationData itrVerData = itr.next();
            if(isMatchingVerificationData(fromData, itrVerData)){
                // found match, remove it from search and exit loop
                match = itrVerData;
                itr.remove();
                break;
            }
        }
        return match;
    }

    protected boolean isMatchingVerificationData(VerificationData one, VerificationData two){
        // Matching uses the key only; a null key on the first argument throws
        // NullPointerException.
        return one.getKey().equals(two.getKey());
    }

    public List<VerificationDiffData> getDiffs(){
        return diffs;
    }
}
