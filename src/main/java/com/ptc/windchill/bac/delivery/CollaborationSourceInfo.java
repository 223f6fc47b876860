package com.ptc.windchill.bac.delivery;

import java.io.Serializable;

public class CollaborationSourceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String repoGuid;
	private final String repoLastKnownDomain;

	public CollaborationSourceInfo(String repoGuid, String repoLastKnownDomain) {
		this.repoGuid = repoGuid;
		this.repoLastKnownDomain = repoLastKnownDomain;
	}

	public String getRepoGuid() {
		return repoGuid;
	}

	public String getRepoLastKnownDomain() {
		return repoLastKnownDomain;
	}
}
