package wt.meeting;

import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class Meeting extends _Meeting {

	static final long serialVersionUID = 1;

	public TextAgenda getTextAgenda() {
		return textAgendaReference == null ? null : (TextAgenda) textAgendaReference.getObject();
	}

	public void setTextAgenda(TextAgenda textAgenda) throws WTException {
		try {
			setTextAgendaReference(textAgenda == null ? null : ObjectReference.newObjectReference(textAgenda));
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	public Minutes getMinutes() {
		return minutesReference == null ? null : (Minutes) minutesReference.getObject();
	}

	public TextMinutes getTextMinutes() {
		Minutes minutes = getMinutes();
		return minutes instanceof TextMinutes ? (TextMinutes) minutes : null;
	}

	public void setTextMinutes(TextMinutes textMinutes) throws WTException {
		try {
			setMinutesReference(textMinutes == null ? null : ObjectReference.newObjectReference(textMinutes));
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	public void fromMeetingCenterMeetingInfo(MeetingCenterMeetingInfo info) throws WTException {
		ReferenceFactory rf = new ReferenceFactory();
		try {
			setName(info.getName());
			setStartTime(info.getStartTime());
			setDuration(info.getDuration());
			setMeetingType(info.getMeetingType());
			if (info.getMeetingHost() != null) {
				WTPrincipal principal = (WTPrincipal) rf.getReference(info.getMeetingHost()).getObject();
				setHost(WTPrincipalReference.newWTPrincipalReference(principal));
			}
			if (info.getContainerOID() != null && getContainerReference() == null) {
				setContainer((WTContainer) rf.getReference(info.getContainerOID()).getObject());
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	public MeetingCenterMeetingInfo toMeetingCenterMeetingInfo() throws WTException {
		ReferenceFactory rf = new ReferenceFactory();
		MeetingCenterMeetingInfo info = new MeetingCenterMeetingInfo();
		try {
			fillMeetingCenterMeetingInfo(rf, info);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return info;
	}

	private void fillMeetingCenterMeetingInfo(ReferenceFactory rf, MeetingCenterMeetingInfo info) throws WTException, WTPropertyVetoException {
		info.setObjectID(rf.getReferenceString(this));
		info.setName(getName());
		info.setStartTime(getStartTime());
		info.setDuration(getDuration());
		info.setMeetingType(getMeetingType());
		info.setMeetingStatus(getMeetingStatus());
		if (getHost() != null) {
			info.setMeetingHost(rf.getReferenceString(getHost().getPrincipal()));
		}
		WTContainerRef containerRef = getContainerReference();
		if (containerRef != null) {
			info.setContainerOID(rf.getReferenceString(containerRef));
		}
		info.setParticipants(referenceStrings(rf, PersistenceHelper.manager.navigate(this, MeetingParticipantLink.PARTICIPANTS_ROLE, MeetingParticipantLink.class)));
		info.setSubjectItems(referenceStrings(rf, PersistenceHelper.manager.navigate(this, MeetingSubjectLink.SUBJECT_OBJECTS_ROLE, MeetingSubjectLink.class)));
		TextAgenda agenda = getTextAgenda();
		if (agenda != null) {
			info.setAgendaOID(rf.getReferenceString(agenda));
			info.setTextAgendaContent(agenda.getAgenda());
		}
		TextMinutes minutes = getTextMinutes();
		if (minutes != null) {
			info.setMinutesOID(rf.getReferenceString(minutes));
			info.setTextMinutesContent(minutes.getMinutes());
		}
	}

	private static String[] referenceStrings(ReferenceFactory rf, QueryResult result) throws WTException {
		Vector<String> refs = new Vector<String>();
		while (result.hasMoreElements()) {
			Object next = result.nextElement();
			refs.add(next instanceof WTReference ? rf.getReferenceString((WTReference) next) : rf.getReferenceString((wt.fc.Persistable) next));
		}
		return refs.toArray(new String[refs.size()]);
	}
}
