package wt.access;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;

import wt.pom.DataServicesRegistry;
import wt.util.WTException;

final class AdHocAccessProcedures {

	private static final String SCRIPT = "AdHocAccessPK.sql";
	private static volatile boolean created = false;

	private AdHocAccessProcedures() {
	}

	static void create() throws WTException {
		if (created)
			return;
		synchronized (AdHocAccessProcedures.class) {
			if (created)
				return;
			try (InputStream in = AdHocAccessProcedures.class.getResourceAsStream(SCRIPT)) {
				String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				try {
					execute(script);
				} catch (SQLException concurrent) {
					execute(script);
				}
				created = true;
			} catch (IOException | SQLException e) {
				throw new WTException(e);
			}
		}
	}

	private static void execute(String script) throws SQLException, WTException {
		DataServicesRegistry.getDefault().getPdsFor(DataServicesRegistry.DEFAULT).executeDDL(Arrays.asList(script.trim().split("\\n\\s*\\n")));
	}
}
