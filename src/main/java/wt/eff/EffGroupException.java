package wt.eff;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import wt.util.WTException;

public class EffGroupException extends WTException {

    static final long serialVersionUID = 1;

    public EffGroupException(List<ClientEffGroup> clientEffGroups) {
        super(messages(clientEffGroups));
    }

    private static String messages(List<ClientEffGroup> groups) {
        StringBuilder text = new StringBuilder();
        Set<ClientEffGroup> seen = Collections.newSetFromMap(new IdentityHashMap<ClientEffGroup, Boolean>());
        for (ClientEffGroup group : groups) {
            if (seen.add(group) && group.getErrorMessages() != null) {
                for (Object message : group.getErrorMessages()) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(group.getRange()).append(": ").append(message);
                }
            }
        }
        return text.toString();
    }
}
