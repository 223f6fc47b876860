package wt.clients.workflow.definer;

import java.util.EventListener;

import wt.fc.ObjectReference;
import wt.project.Role;

interface ParticipantsChangeListener extends EventListener {

    void assigneeAdded(ParticipantsChangeEvent e);

    void assigneeRemoved(ParticipantsChangeEvent e);

    void resourcePoolAdded(ObjectReference wfPrincipal, String name, Role role);

    void resourcePoolAdded(String container, String name, Role role);

    void resourcePoolRemoved(ObjectReference wfPrincipal, Role role);

    void resourcePoolRemoved(String container, Role role);
}
