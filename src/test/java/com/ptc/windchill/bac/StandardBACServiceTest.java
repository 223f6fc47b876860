package com.ptc.windchill.bac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ptc.windchill.bac.jaxb.PackageInfo;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.util.WTException;

/**
 * The package rules of the BAC service: an export of a new, refreshed or re-criteria'd package collects a new
 * iteration, an export id with later exports to the same target is deleted only with force (and takes them along), and
 * deleting a package's latest iteration makes the one before it the latest until the last one goes.
 */
public class StandardBACServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void iterationsExportsAndTheirDeletion() throws Exception {
		Transaction transaction = new Transaction();
		File dir = Files.createTempDirectory("bac").toFile();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			InProcessServer.siteCabinet("Bac" + System.nanoTime());
			String name = "pkg" + System.nanoTime();
			File first = file(BACHelper.service.export(name, "profiles", "T1", false, dir.getPath(), BACSpec.newBACSpec(CollectionCategory.PROFILE), null, null));
			File second = file(BACHelper.service.export(name, null, "T1", false, dir.getPath(), null, null, null));
			File third = file(BACHelper.service.export(name, null, "T2", true, dir.getPath(), null, null, null));

			List<PackageInfo> infos = BACHelper.service.getPackageInfo(name, true);
			assertEquals(2, infos.size());
			assertEquals(2, infos.get(0).getIteration());
			assertEquals("Profile", infos.get(0).getBacSpec());
			assertEquals("profiles", infos.get(0).getDescription());
			assertEquals(new ArrayList<>(List.of(number(third))), new ArrayList<>(infos.get(0).getDeliveryNumberInfoMap().keySet()));
			assertEquals(List.of(number(first), number(second)), new ArrayList<>(infos.get(1).getDeliveryNumberInfoMap().keySet()));

			try {
				BACHelper.service.deleteExportID(number(first), false);
				fail();
			}
			catch (WTException e) {
				assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains(number(second)) && !e.getLocalizedMessage().contains(number(third)));
			}
			BACHelper.service.deleteExportID(number(first), true);
			assertFalse(first.exists() || second.exists());
			assertTrue(BACHelper.service.getPackageInfo(name, true).get(1).getDeliveryNumberInfoMap().isEmpty());

			assertFalse(BACHelper.service.deletePackage(name, false));
			assertFalse(third.exists());
			assertEquals(1, BACHelper.service.findPackage(name, null).getIteration());
			assertTrue(BACHelper.service.deletePackage(name, false));
			assertNull(BACHelper.service.findPackage(name, null));
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}

	private static File file(String url) throws Exception {
		File file = new File(new URI(url));
		assertTrue(url, file.isFile());
		return file;
	}

	private static String number(File file) {
		String n = file.getName();
		return n.substring(n.lastIndexOf('_') + 1, n.length() - ".zip".length());
	}
}
