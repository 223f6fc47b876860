package wt.eff;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;

class EffHistoryMap extends LinkedHashMap<Long, EffSet> {

    static final long serialVersionUID = 1;

    EffHistoryMap(EffRecord[] records, boolean skipEmpty) {
        TreeSet<Long> points = new TreeSet<Long>();
        for (int i = 0; i < records.length; i++) {
            points.add(Long.valueOf(auditId(records[i].getCreationReference())));
            long deletion = auditId(records[i].getDeletionReference());
            if (deletion > 0) {
                points.add(Long.valueOf(deletion));
            }
        }
        for (Iterator<Long> it = points.descendingIterator(); it.hasNext();) {
            long point = it.next().longValue();
            List<EffRecord> current = new ArrayList<EffRecord>();
            for (int i = 0; i < records.length; i++) {
                long deletion = auditId(records[i].getDeletionReference());
                if (auditId(records[i].getCreationReference()) <= point && (deletion <= 0 || deletion > point)) {
                    current.add(records[i]);
                }
            }
            if (!current.isEmpty() || !skipEmpty) {
                put(Long.valueOf(point), new EffSet(current.toArray(new EffRecord[current.size()])));
            }
        }
    }

    private static long auditId(ObjectReference ref) {
        return EffHelper.isReferenceNull(ref) ? 0 : ((ObjectIdentifier) ref.getKey()).getId();
    }
}
