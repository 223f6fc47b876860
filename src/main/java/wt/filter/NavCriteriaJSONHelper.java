package wt.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;

class NavCriteriaJSONHelper {

	private static final String NAME = "name";
	private static final String APPLICABLE_TYPE = "applicableType";
	private static final String APPLY_TO_TOP_LEVEL_OBJECT = "applyToTopLevelObject";
	private static final String CENTRICITY = "centricity";
	private static final String USE_DEFAULT_FOR_UNRESOLVED = "useDefaultForUnresolved";
	private static final String SHARED_TO_ALL = "sharedToAll";
	private static final String CONFIG_SPECS = "configSpecs";
	private static final String FILTERS = "filters";

	String getJSONFromNavigationCriteria(NavigationCriteria navCriteria) throws WTException {
		JSONObject json = new JSONObject();
		json.put(NAME, navCriteria.getName() == null ? JSONObject.NULL : navCriteria.getName());
		json.put(APPLICABLE_TYPE, navCriteria.getApplicableType() == null ? JSONObject.NULL : navCriteria.getApplicableType());
		json.put(APPLY_TO_TOP_LEVEL_OBJECT, navCriteria.isApplyToTopLevelObject());
		json.put(CENTRICITY, navCriteria.isCentricity());
		json.put(USE_DEFAULT_FOR_UNRESOLVED, navCriteria.isUseDefaultForUnresolved());
		json.put(SHARED_TO_ALL, navCriteria.isSharedToAll());
		json.put(CONFIG_SPECS, toJSON(navCriteria.getConfigSpecs()));
		json.put(FILTERS, toJSON(navCriteria.getFilters()));
		return json.toString();
	}

	@SuppressWarnings("unchecked")
	NavigationCriteria updateNavigationCriteriaFromJSON(NavigationCriteria navCriteria, String jsonStr) throws WTException {
		try {
			JSONObject json = new JSONObject(jsonStr);
			if (json.has(NAME)) {
				navCriteria.setName(json.isNull(NAME) ? null : json.getString(NAME));
			}
			if (json.has(APPLICABLE_TYPE)) {
				navCriteria.setApplicableType(json.isNull(APPLICABLE_TYPE) ? null : json.getString(APPLICABLE_TYPE));
			}
			if (json.has(APPLY_TO_TOP_LEVEL_OBJECT)) {
				navCriteria.setApplyToTopLevelObject(json.getBoolean(APPLY_TO_TOP_LEVEL_OBJECT));
			}
			if (json.has(CENTRICITY)) {
				navCriteria.setCentricity(json.getBoolean(CENTRICITY));
			}
			if (json.has(USE_DEFAULT_FOR_UNRESOLVED)) {
				navCriteria.setUseDefaultForUnresolved(json.getBoolean(USE_DEFAULT_FOR_UNRESOLVED));
			}
			if (json.has(SHARED_TO_ALL)) {
				navCriteria.setSharedToAll(json.getBoolean(SHARED_TO_ALL));
			}
			if (json.has(CONFIG_SPECS)) {
				navCriteria.setConfigSpecs((List<ConfigSpec>) (List<?>) fromJSON(json.getJSONArray(CONFIG_SPECS)));
			}
			if (json.has(FILTERS)) {
				navCriteria.setFilters((Collection<NavigationFilter2>) (Collection<?>) fromJSON(json.getJSONArray(FILTERS)));
			}
		} catch (JSONException | WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return navCriteria;
	}

	private static JSONArray toJSON(Collection<?> objects) throws WTException {
		JSONArray array = new JSONArray();
		if (objects == null) {
			return array;
		}
		for (Object object : objects) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(object);
			} catch (IOException e) {
				throw new WTException(e);
			}
			array.put(Base64.getEncoder().encodeToString(bytes.toByteArray()));
		}
		return array;
	}

	private static List<Object> fromJSON(JSONArray array) throws WTException {
		List<Object> objects = new ArrayList<Object>(array.length());
		for (int i = 0; i < array.length(); i++) {
			byte[] bytes = Base64.getDecoder().decode(array.getString(i));
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
				in.setObjectInputFilter(info -> info.serialClass() == null || info.serialClass().isArray() || info.serialClass().isPrimitive()
						|| info.serialClass().getName().startsWith("wt.") || info.serialClass().getName().startsWith("java.")
						? ObjectInputFilter.Status.UNDECIDED : ObjectInputFilter.Status.REJECTED);
				objects.add(in.readObject());
			} catch (IOException | ClassNotFoundException e) {
				throw new WTException(e);
			}
		}
		return objects;
	}
}
