package wt.effectivity.engine;

import com.ptc.core.meta.common.TypeIdentifier;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wt.change2.WTChangeDirective;
import wt.util.WTException;
import wt.util.WTProperties;

public class DefaultAATLightDelegate implements AATLightDelegate {

	private static final String AAT_FILE = "wt.effectivity.engine.aatFile";

	private static final String VALIDITY_TYPES = "wt.effectivity.engine.validityTypes";

	public AATLight getAATLight(TypeIdentifier wtCinTypeId) throws WTException {
		AATLight aat = new AATLight();
		for (String[] fields : readLines()) {
			if (fields.length == 4 && !"validity".equals(fields[0])) {
				aat.setEffTypeRank(Integer.parseInt(fields[0]), CalculatedEffectivityType.valueOf(fields[1]),
						new EffTypeRank(fields[2], Integer.parseInt(fields[3])));
			}
		}
		return aat;
	}

	public boolean canHaveValidityForType(TypeIdentifier wtCinTypeId) throws WTException {
		try {
			String types = WTProperties.getLocalProperties().getProperty(VALIDITY_TYPES, "");
			return wtCinTypeId != null && Arrays.asList(types.split("\\s*,\\s*")).contains(wtCinTypeId.getTypename());
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}

	public EffTypeValidity[] getEffTypeValidityArray(WTChangeDirective wtCin) throws WTException {
		List<EffTypeValidity> validities = new ArrayList<EffTypeValidity>();
		for (String[] fields : readLines()) {
			if (fields.length == 5 && "validity".equals(fields[0]) && fields[1].equals(wtCin.getNumber())) {
				validities.add(new EffTypeValidity(CalculatedEffectivityType.valueOf(fields[2]), fields[3],
						EffUtil.rangeToBinaryVector(fields[4])));
			}
		}
		return validities.toArray(new EffTypeValidity[validities.size()]);
	}

	private List<String[]> readLines() throws WTException {
		List<String[]> lines = new ArrayList<String[]>();
		try {
			String file = WTProperties.getLocalProperties().getProperty(AAT_FILE);
			InputStream in = (file == null || file.trim().length() == 0)
					? DefaultAATLightDelegate.class.getResourceAsStream("AAT.txt") : new FileInputStream(file.trim());
			if (in == null)
				return lines;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#"))
						lines.add(line.split("\\s+"));
				}
			}
		}
		catch (IOException e) {
			throw new WTException(e);
		}
		return lines;
	}
}
