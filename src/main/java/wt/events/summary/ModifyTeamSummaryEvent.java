package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.notify.Notifiable;
import wt.team.RolePrincipalMap;
import wt.util.WTException;

public class ModifyTeamSummaryEvent extends StandardSummaryEvent implements Serializable {

	public static final String ADD_PARTICIPANT = "ADD_PARTICIPANT";
	public static final String REMOVE_PARTICIPANT = "REMOVE_PARTICIPANT";

	private final HashMap<ObjectIdentifier, ModifyTeamSummaryInfo> teamChanges = new HashMap<ObjectIdentifier, ModifyTeamSummaryInfo>();

	public ModifyTeamSummaryEvent(String key) {
		super(key);
	}

	public static ModifyTeamSummaryEvent getSummaryEvent() throws WTException {
		return (ModifyTeamSummaryEvent) StandardSummaryEvent.getSummaryEvent(ModifyTeamSummaryEvent.class);
	}

	public HashMap<ObjectIdentifier, ModifyTeamSummaryInfo> getTeamChanges() {
		return teamChanges;
	}

	public void contribute(Notifiable team, RolePrincipalMap rolePrincipalMap, String opcode) throws WTException {
		contribute(team, Collections.singletonList(rolePrincipalMap), opcode);
	}

	public void contribute(Notifiable team, List rolePrincipalMaps, String opcode) throws WTException {
		ObjectIdentifier oid = getTargetID(team);
		if (oid == null) {
			return;
		}
		super.contribute(team, false);
		ModifyTeamSummaryInfo info = teamChanges.get(oid);
		if (info == null) {
			info = new ModifyTeamSummaryInfo();
			teamChanges.put(oid, info);
		}
		ArrayList changes = ADD_PARTICIPANT.equalsIgnoreCase(opcode) ? info.getRolePrincipalsAdded()
				: REMOVE_PARTICIPANT.equalsIgnoreCase(opcode) ? info.getRolePrincipalsRemoved() : null;
		if (changes != null) {
			for (Object each : rolePrincipalMaps) {
				if (!changes.contains(each)) {
					changes.add(each);
				}
			}
		}
	}
}
