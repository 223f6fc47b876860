package wt.intersvrcom;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import wt.util.WTProperties;

public final class InterSvrComConstants {

	public static final String CHECKSUM_FILE_EXT = ".checksum";

	public static final String CCS_ROOT_DIR;
	public static final String CCS_INSTALL_DIR;
	public static final String CCS_UPGRADE_DIR;
	public static final String CCS_THIRD_PARTY_INSTALL_DIR;
	public static final String REPLICA_CCS_COMPELTED_INSTALL_DIR;
	public static final String REPLICA_CCS_COMPLETED_UPGRADE_DIR;
	public static final String WC_SECURITY_KEY_DIR;

	public static boolean AUTO_MANAGE_CCS;

	public static final Map<String, String> installableToPathMap = new HashMap<String, String>();

	static {
		WTProperties wtp;
		try {
			wtp = WTProperties.getServerProperties();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		String codebase = wtp.getProperty("wt.codebase.location", wtp.getProperty("wt.home", ".") + File.separator + "codebase");
		CCS_ROOT_DIR = codebase + File.separator + "CCSTools";
		CCS_INSTALL_DIR = CCS_ROOT_DIR + File.separator + "install";
		CCS_UPGRADE_DIR = CCS_ROOT_DIR + File.separator + "update";
		CCS_THIRD_PARTY_INSTALL_DIR = CCS_ROOT_DIR + File.separator + "thirdparty";
		REPLICA_CCS_COMPELTED_INSTALL_DIR = CCS_ROOT_DIR + File.separator + "completedinstall";
		REPLICA_CCS_COMPLETED_UPGRADE_DIR = CCS_ROOT_DIR + File.separator + "completedUpdate";
		WC_SECURITY_KEY_DIR = wtp.getProperty("wt.intersvrcom.securityKeyDir", wtp.getProperty("wt.home", ".") + File.separator + "security");
		AUTO_MANAGE_CCS = wtp.getProperty("wt.intersvrcom.autoManageCCS", false);
		for (String dir : new String[] { CCS_INSTALL_DIR, CCS_THIRD_PARTY_INSTALL_DIR }) {
			File[] files = new File(dir).listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile() && !file.getName().endsWith(CHECKSUM_FILE_EXT)) {
						installableToPathMap.put(file.getName(), file.getPath());
					}
				}
			}
		}
	}

	private InterSvrComConstants() {
	}
}
