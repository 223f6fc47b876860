package wt.fedInfra;

import java.util.ArrayList;

import wt.ixb.clientAccess.ObjectExportParameters;

public class FederationIXParameter implements FederationIXInterface {

	private String sourceRepository;
	private ArrayList<String> ufidList;
	private ObjectExportParameters oep;

	public FederationIXParameter(String sourceRepository, ArrayList<String> ufidList, ObjectExportParameters oep) {
		this.sourceRepository = sourceRepository;
		this.ufidList = ufidList;
		this.oep = oep;
	}

	public String getSourceRepository() {
		return sourceRepository;
	}

	public ArrayList<String> getUfidList() {
		return ufidList;
	}

	public ObjectExportParameters getOEP() {
		return oep;
	}
}
