package wt.facade.netmarkets;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.folder.Folder;
import wt.util.WTException;
import wt.util.WTProperties;

public class NetmarketsHref {

	private final NetmarketsType type;
	private final NetmarketsCommand command;
	private final Object target;
	private Map params;

	public NetmarketsHref(Persistable target) {
		this(target instanceof Folder ? NetmarketsType.folder : NetmarketsType.object, NetmarketsCommand.view, target);
	}

	public NetmarketsHref(NetmarketsType type, NetmarketsCommand command, Object target) {
		this.type = type;
		this.command = command;
		this.target = target;
	}

	public void setParams(Map params) {
		this.params = params;
	}

	public String getHref() throws WTException {
		StringBuilder href = new StringBuilder();
		try {
			href.append(WTProperties.getServerCodebase().toExternalForm());
		}
		catch (IOException e) {
			throw new WTException(e);
		}
		href.append("netmarkets/jsp/").append(type.name()).append('/').append(command.name()).append(".jsp");
		Map query = new TreeMap();
		if (target instanceof Persistable) {
			query.put("oid", new ReferenceFactory().getReferenceString((Persistable) target));
		}
		else if (target instanceof WTReference) {
			query.put("oid", new ReferenceFactory().getReferenceString((WTReference) target));
		}
		if (params != null) {
			for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Object value = entry.getValue();
				if (value instanceof Persistable) {
					value = new ReferenceFactory().getReferenceString((Persistable) value);
				}
				else if (value instanceof WTReference) {
					value = new ReferenceFactory().getReferenceString((WTReference) value);
				}
				query.put(String.valueOf(entry.getKey()), String.valueOf(value));
			}
		}
		char separator = '?';
		for (Iterator it = query.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			href.append(separator).append(encode((String) entry.getKey())).append('=').append(encode((String) entry.getValue()));
			separator = '&';
		}
		return href.toString();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
