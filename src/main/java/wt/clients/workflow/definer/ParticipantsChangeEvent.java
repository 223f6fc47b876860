package wt.clients.workflow.definer;

import java.util.EventObject;

import wt.workflow.work.WfAssignee;

class ParticipantsChangeEvent extends EventObject {

    ParticipantsChangeEvent(WfAssignee assignee) {
        super(assignee);
    }

    WfAssignee getAssignee() {
        return (WfAssignee) getSource();
    }
}
