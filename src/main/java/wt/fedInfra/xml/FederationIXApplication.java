/*
 * Moves federation action documents and object import/export data between the server and JAR
 * files. On import, a manifest entry in the source JAR lists action entries (names ending "data")
 * and nested import jars (names ending "jar"), and these are processed in manifest order. Action
 * documents are parsed into requests and run through the federation service's performAction, while
 * nested jars are copied into a unique temp directory and imported. On export, each item either
 * runs a federation action, whose XML response is streamed into the JAR, or runs an object export,
 * whose files become JAR entries; a manifest built in memory is added last. Responses are
 * serialized through piped streams written on a separate thread, and the temp directory and random
 * generator are static and shared by all instances.
 */
package wt.fedInfra.xml;

import com.ptc.windchill.classproxy.WorkPackageClassProxyFoundation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.staging.IxbReadRepository;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fedInfra.FederationActionHelper;
import wt.fedInfra.FederationActionRequest;
import wt.fedInfra.FederationActionRequestImpl;
import wt.fedInfra.FederationIXInterface;
import wt.fedInfra.FederationIXParameter;
import wt.fedInfra.FederationInfrastructureServerHelper;
import wt.fedInfra.LogHelper;
import wt.fedInfra.schema.federationAction.jaxb.FedAction;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.fedInfra.schema.federationAction.jaxb.LocatableFedActionPackage;
import wt.ixb.clientAccess.IXBCommonStreamer;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.clientAccess.IXBJarWriter;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.ixb.clientAccess.ObjectImportParameters;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.serveraccess.IXBSvrHelper;
import wt.ixb.serveraccess.IXBSvrStreamer;
import wt.pom.Transaction;
import wt.ufid.FederatableServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTThread;

public class FederationIXApplication {

	/**
	 * Set once by the static initializer and used as the parent of every per-import save
	 * directory.
	 */
	public static String FEDERATION_TEMP_DIRECTORY = null;
	private static final String CLASSNAME = FederationIXApplication.class.getName();

	private static Random randomNumGenerator = new Random();
	
	/**
	 * Passed as the validation flag to IxbHelper.newIxbDocument each time an action document is
	 * parsed; nothing in this class changes it from false.
	 */
	private static boolean validateActionXML = false;
	
	private static final Logger logger = LogHelper.getLogger();
	
	/**
	 * Key looked up in the Transaction shared map by doIXImport; any non-null value there makes
	 * the import run under the action name "OfflineEditImport".
	 */
	public static final String OFFLINE_EDIT_CASE="offlineEditCase";

	static {
		// Resolves the temp directory below "wt.temp". If that path is an existing regular file,
		// "_1", "_2" and so on are appended until the name is free or is a directory. For example,
		// if ".../FederationInfra" is a file and ".../FederationInfra_1" does not exist, the
		// result is ".../FederationInfra_1", which is then created. Any failure becomes an
		// ExceptionInInitializerError, so the class cannot be loaded.
		try {
			String tempDir1 = WTProperties.getLocalProperties().getProperty("wt.temp");
			FEDERATION_TEMP_DIRECTORY = tempDir1 + File.separator + "FederationInfra";
			File tempDir = new File(FEDERATION_TEMP_DIRECTORY);
			int count = 0;
			while (tempDir.exists() && (!tempDir.isDirectory())) {
				FEDERATION_TEMP_DIRECTORY = FEDERATION_TEMP_DIRECTORY + "_" + (++count);
				tempDir = new File(FEDERATION_TEMP_DIRECTORY);
			}
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			}
		} catch (Throwable initError) {
			System.err.println(CLASSNAME + ": Error in initializing FederationApplication");
			initError.printStackTrace(System.err);
			throw new ExceptionInInitializerError(initError);
		}
	}

	/**
	 * Runs the stream-based import in a new transaction and returns whether any response entry was
	 * written. The counter only turns the boolean into a return value. A FileNotFoundException
	 * from opening the response file is wrapped in a WTException.
	 */
	public boolean importJar(File sourceJar, ObjectImportParameters importParams, File responseJarFile) throws WTException {
		int i = 0; 
		Transaction trx = new  Transaction();
		try{
			trx.start();
			i = i + (importJar(sourceJar, importParams, new FileOutputStream(responseJarFile)) ? 1 : 0);
			trx.commit();
			// Clearing trx marks the commit as done. If any earlier step throws, trx is still set
			// and the finally block rolls back.
			trx = null;
		} catch(FileNotFoundException fne) {
			throw new WTException (fne);
		} finally {
			if ( trx != null) {
				trx.rollback();
			}
		}
		return i > 0;
	}

	/**
	 * Imports the source JAR, then writes a response JAR holding one XML entry for each non-null
	 * response that has content. Each entry name is the default pre- or post-action name with the
	 * response's list index inserted before every dot; for example, k=2 turns "x.data" into
	 * "x2.data". The manifest starts with the JAR_OF_ACTION_TRUE line and a version line, followed
	 * by one key=value line per entry. The result is true only if at least one entry was written.
	 */
	public boolean importJar(File sourceJar, ObjectImportParameters importParams, OutputStream responseJarStream) throws WTException {
		boolean responseWritten = false;
		try {
			List responses = importJar(sourceJar, importParams);

			IXBJarWriter jarWriter = IxbHndHelper.getIXBJarWriterInstance(responseJarStream);

			ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
			OutputStreamWriter manifestStreamWriter = new OutputStreamWriter(manifestBytes, "UTF-8");
			BufferedWriter manifestWriter = new BufferedWriter(manifestStreamWriter);
			manifestWriter.write(XMLFederationHelper.JAR_OF_ACTION_TRUE);
			manifestWriter.newLine();
			manifestWriter.write(new StringBuilder().append(IxbHelper.WINDCHILL_VERSION_ATTR_NAME).append("=").append(IxbHelper.getWindchillVersion()).toString());
			// k is the position in the full response list, including skipped responses, so entry
			// numbers can have gaps such as 0 and 2.
			int j = responses.size();
			for (int k = 0; k < j; k++) {
				if ((responses.get(k) != null) && (((XMLFederationActionResponseImpl) responses.get(k)).responseExists())) {
					// Only the first action of the request decides whether the entry is named as a
					// pre-action or a post-action.
					FedAction fedAction = ((XMLFederationActionResponseImpl) responses.get(k)).getRequest().getActionListAsReadyOnly().get(0);
					String actionFileName = null;

					if (FederationActionHelper.isPreAction(fedAction.getActionType())) {
						actionFileName = XMLFederationHelper.DEFAULT_PRE_ACTION_FILE_NAME.replace(".", String.valueOf(k) + ".");
					} else
						actionFileName = XMLFederationHelper.DEFAULT_POST_ACTION_FILE_NAME.replace(".", String.valueOf(k) + ".");
					writeManifestToJar(XMLFederationHelper.ACTION_FILE_NAME, actionFileName, manifestWriter);
					writeActionToJar(jarWriter, (XMLFederationActionResponseImpl) responses.get(k), actionFileName);

					responseWritten = true;
				}
			}
			// All three writers are flushed and closed before toByteArray is read; any text still
			// in the BufferedWriter would otherwise be missing from the manifest.
			manifestWriter.flush();
			manifestStreamWriter.flush();
			((OutputStream) manifestBytes).flush();

			manifestWriter.close();
			manifestWriter = null;
			manifestStreamWriter.close();
			manifestStreamWriter = null;
			((OutputStream) manifestBytes).close();

			InputStream manifestStream = new ByteArrayInputStream(manifestBytes.toByteArray());
			// The manifest is added after all action entries. finalizeJar then completes the
			// archive on the caller's stream.
			jarWriter.addEntry(manifestStream, XMLFederationHelper.JAR_MANIFEST_NAME);
			manifestStream.close();
			manifestStream = null;

			jarWriter.finalizeJar();
			jarWriter = null;

			return responseWritten;
		} catch (IOException ioError) {
			logger.error("IO Exception", ioError);
			throw new WTException(ioError);
		}
	}

	/**
	 * Reads the manifest and acts on it only if its first trimmed line equals JAR_OF_ACTION_TRUE.
	 * Each later line that starts with ACTION_FILE_NAME or IMPORT_FILE_NAME contributes the text
	 * after its first "=", and all other lines are ignored. The collected entries are then
	 * processed in manifest order. Only action responses are returned; nested imports either
	 * succeed or throw.
	 */
	public List<XMLFederationActionResponseImpl> importJar(File sourceJar, ObjectImportParameters importParams) throws WTException {
		IXBJarReader jarReader = null;
		List<String> entryNames = new ArrayList<String>();
		List<XMLFederationActionResponseImpl> result = null; 
		List<XMLFederationActionResponseImpl> list = new ArrayList<XMLFederationActionResponseImpl>();
		try {
			try {
				jarReader = IxbHndHelper.getIXBJarReaderInstance(sourceJar);
				InputStream manifestStream = jarReader.getStreamByName(XMLFederationHelper.JAR_MANIFEST_NAME);
				if (manifestStream != null) {
					Scanner manifestScanner = new Scanner(manifestStream, "UTF-8");
					if ((manifestScanner != null) && (manifestScanner.hasNextLine())) {
						String firstLine = manifestScanner.nextLine().trim();
						if ((firstLine != null) && (!firstLine.equals("")) && (firstLine.equals(XMLFederationHelper.JAR_OF_ACTION_TRUE))) {
							while (manifestScanner.hasNextLine()) {
								String manifestLine = manifestScanner.nextLine().trim();
								if (manifestLine.startsWith(XMLFederationHelper.ACTION_FILE_NAME)) {
									entryNames.add(manifestLine.substring(manifestLine.indexOf("=") + 1));
								} else if (manifestLine.startsWith(XMLFederationHelper.IMPORT_FILE_NAME)) {
									String importFileName = manifestLine.substring(manifestLine.indexOf("=") + 1);
									// An empty import value is stored as null instead of an empty
									// name.
									entryNames.add(importFileName.equals("") ? null : importFileName);
								}
							}
						}
						manifestScanner.close();
						manifestScanner = null;
					}
					manifestStream.close();
					manifestStream = null;
				}

				int j = entryNames.size();
				for (int k = 0; k < j; k++) {
					String entryName = entryNames.get(k);
					// The suffix selects the handling. A "data" entry is run as a federation
					// action and its response is collected, a "jar" entry is imported as a nested
					// export, and any other name is skipped.
					if (entryName.endsWith("data")) {
						list.add(doFederateOnly(entryName, jarReader));
					} else if (entryName.endsWith("jar")) {
						doImportOnly(importParams, entryName, jarReader);
					}
				}
			} catch (WTException wtError) {
				throw wtError;
			} catch (Exception failure) {
				throw new WTException(failure);
			}
		} finally {
			try {
				result = (ArrayList<XMLFederationActionResponseImpl>) list;
				// The reader is closed whether or not processing succeeded; a close failure is
				// rethrown as a WTException.
				jarReader.close();
				jarReader = null;
			} catch (IOException closeError) {
				throw new WTException(closeError);
			}
		}
		return result;
	}

	/**
	 * Parses the named entry into an IxbDocument, wraps it in a request and runs it on the server.
	 * The returned response carries the result. The entry stream is closed right after parsing,
	 * before performAction runs.
	 */
	private XMLFederationActionResponseImpl doFederateOnly(String entryName, IXBJarReader jarReader) throws WTException {
		File localObject = null;
		File localFile2 = null;
		try {
			InputStream entryStream = jarReader.getStreamByName(entryName);
			IxbDocument actionDoc = IxbHelper.newIxbDocument(entryStream, validateActionXML);
			XMLFederationActionRequestImpl actionRequest = new XMLFederationActionRequestImpl(actionDoc);
			entryStream.close();
			entryStream = null;
			XMLFederationActionResponseImpl actionResponse = new XMLFederationActionResponseImpl(actionRequest);
			FederationInfrastructureServerHelper.service.performAction(actionRequest, actionResponse);
			return actionResponse;
		} catch (IOException ioError) {
			throw new WTException(ioError);
		} finally {
			if (null != localFile2) {
				localFile2.delete();
			}
			if (null != localObject) {
				localObject.delete();
				localObject = null;
			}
		}
	}

	/**
	 * Selects the pre-action or post-action documents from the repository and runs each one as a
	 * federation request.
	 */
	public List<XMLFederationActionResponseImpl> doFederateForActions(IxbReadRepository repository, IXApplicationContext appContext, boolean preview, boolean preActions, Map<String, Object> attributes) throws WTException {
		return doFederate(getActionDocs(repository, preActions), appContext, preview, attributes);
	}

	/**
	 * Builds one request per document and runs them in document order. Each request receives the
	 * context's administrative lock type as a string (when one is set), the preview flag, and
	 * every attribute in the map. A null or empty map sets no attributes.
	 */
	private List<XMLFederationActionResponseImpl> doFederate(List<IxbDocument> docs, IXApplicationContext appContext, boolean preview, Map<String, Object> attributes) throws WTException {
		List<XMLFederationActionResponseImpl> responses = new ArrayList<XMLFederationActionResponseImpl>();
		Set attributeEntries = null;
		if ((attributes != null) && (!attributes.isEmpty())) {
			attributeEntries = attributes.entrySet();
		}
		for (IxbDocument actionDoc : docs) {
			XMLFederationActionRequestImpl federationRequest = new XMLFederationActionRequestImpl(actionDoc);
			AdministrativeLockType lockType = IxbHndHelper.getAdministrativeLockType(appContext);
			if (lockType != null) {
				federationRequest.setLockType(lockType.toString());
			}
			federationRequest.setPreview(preview);
			if (attributeEntries != null) {
				for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
					federationRequest.setAttribute(attribute.getKey(), attribute.getValue());
				}
			}
			XMLFederationActionResponseImpl federationResponse = new XMLFederationActionResponseImpl(federationRequest);
			FederationInfrastructureServerHelper.service.performAction(federationRequest, federationResponse);
			responses.add(federationResponse);
		}
		return responses;
	}

	/**
	 * Collects repository files with the "data" extension whose path, after backslashes are turned
	 * into forward slashes, contains the default pre- or post-action name without ".data". Because
	 * the check uses contains, numbered names still match: with a default of "x.data", the file
	 * "sub\x3.data" becomes "sub/x3.data", which contains "x".
	 */
	private List<IxbDocument> getActionDocs(IxbReadRepository repository, boolean preActions) throws WTException {
		String[] fileData = repository.getFileNamesByExtension("data");
		String affectedFileName = null;
		if (preActions)
			affectedFileName = XMLFederationHelper.DEFAULT_PRE_ACTION_FILE_NAME.replace(".data", "");
		else
			affectedFileName = XMLFederationHelper.DEFAULT_POST_ACTION_FILE_NAME.replace(".data", "");
		List<IxbDocument> actionDocs = new ArrayList<IxbDocument>();
		try {
			for (int j = 0; j < fileData.length; j++) {
				if (fileData[j].replace("\\", "/").contains(affectedFileName)) {
					actionDocs.add(IxbHelper.newIxbDocument(repository.getStreamByName(fileData[j]), validateActionXML));
				}
			}
		} catch (IOException ioError) {
			throw new WTException(ioError);
		}
		return actionDocs;
	}

	/**
	 * Does nothing when entryName is null. Otherwise it copies the nested jar into a fresh save
	 * directory, sets it as the import data file and imports it. A failed outcome throws a
	 * ConflictException when conflict elements exist, and otherwise a WTException built from the
	 * status messages.
	 */
	private void doImportOnly(ObjectImportParameters importParams, String entryName, IXBJarReader jarReader) throws WTException {
		File saveDirectory = null;
		File nestedJar = null;
		try {
			if (null != entryName) {
				saveDirectory = getSaveDirectoryOnServer();
				// The unique directory is created directly under FEDERATION_TEMP_DIRECTORY, so
				// joining that directory with the directory's name gives its full path.
				String saveDirectoryPath = new StringBuilder(FEDERATION_TEMP_DIRECTORY).append(File.separator).append(saveDirectory.getName()).toString();
				InputStream entryStream = jarReader.getStreamByName(entryName);
				nestedJar = getJarInJarFile(entryStream, saveDirectoryPath, entryName);
				entryStream.close();
				entryStream = null;
				importParams.setDataFile(new IXBSvrStreamer(nestedJar));
				IXBExpImpStatus importStatus = doIXImport(importParams);
				if (!importStatus.getOutcome()) {
					ConflictElement[] conflicts = importStatus.getConflictElements();
					if ((conflicts == null) || (conflicts.length <= 0))
						throw new WTException(importStatus.getMessages().toArray());
					throw new ConflictException(conflicts);
				}
			}
		} catch (IOException ioError) {
			throw new WTException(ioError);
		} catch (WTPropertyVetoException vetoError) {
			throw new WTException(vetoError);
		} finally {
			// The jar is deleted before its directory because File.delete does not remove a
			// directory that still has entries.
			if (null != nestedJar) {
				nestedJar.delete();
				nestedJar = null;
			}
			if (null != saveDirectory) {
				saveDirectory.delete();
				saveDirectory = null;
			}
		}
	}

	/**
	 * Runs the server import with the given parameters, switching the action name when the
	 * offline-edit marker is present in the transaction's shared map. A property veto is rethrown
	 * carrying only its localized message.
	 */
	private IXBExpImpStatus doIXImport(ObjectImportParameters importParams) throws WTException {
		try {
			if (Transaction.getSharedMap().get(OFFLINE_EDIT_CASE) != null) {
				importParams.setActionName("OfflineEditImport");
			}
			return IXBSvrHelper.service.doImport(importParams, true);
		} catch (WTPropertyVetoException vetoError) {
			throw new WTException(vetoError.getLocalizedMessage());
		}
	}

	/**
	 * Opens the target file and delegates to the stream-based export. The result is true when at
	 * least one item wrote something.
	 */
	public boolean exportJar(FederationIXInterface[] exportItems, File targetJar) throws WTException {
		int i = 0;
		try {
			i = i + (exportJar(exportItems, new FileOutputStream(targetJar)) ? 1 : 0);
		} catch (FileNotFoundException notFound) {
			throw new WTException(notFound);
		}
		return i > 0;
	}

	/**
	 * j counts the entries written so far and is also the next file index, so names stay
	 * consecutive across items. For example, a request written at index 0 sets j to 1. A parameter
	 * item that then writes a pre-action at index 1, one export file at index 2 and a post-action
	 * at index 3 returns 3, which brings j to 4.
	 */
	public boolean exportJar(FederationIXInterface[] exportItems, OutputStream targetJarStream) throws WTException {
		try {
			boolean anyWritten = false;
			boolean itemWritten = false;
			IXBJarWriter jarWriter = IxbHndHelper.getIXBJarWriterInstance(targetJarStream);
			ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
			OutputStreamWriter manifestStreamWriter = new OutputStreamWriter(manifestBytes, "UTF-8");
			BufferedWriter manifestWriter = new BufferedWriter(manifestStreamWriter);
			manifestWriter.write(XMLFederationHelper.JAR_OF_ACTION_TRUE);
			manifestWriter.newLine();
			manifestWriter.write(new StringBuilder().append(IxbHelper.WINDCHILL_VERSION_ATTR_NAME).append("=").append(IxbHelper.getWindchillVersion()).toString());
			int j = 0;
			for (int k = 0; k < exportItems.length; k++) {
				if ((exportItems[k] instanceof FederationActionRequest)) {
					itemWritten = doFederate((FederationActionRequest) exportItems[k], jarWriter, j, manifestWriter);
					if (itemWritten)
						++j;
				} else if ((exportItems[k] instanceof FederationIXParameter)) {
					int entryCount = doExportOnly((FederationIXParameter) exportItems[k], jarWriter, j, manifestWriter);
					// A result of -1 means no export file was added, so j is left unchanged.
					if (entryCount != -1) {
						j += entryCount;
						itemWritten = true;
					}
				}
				// anyWritten stays true once any item has written an entry.
				if (!anyWritten) {
					anyWritten = itemWritten;
				}
			}
			manifestWriter.flush();
			manifestStreamWriter.flush();
			((OutputStream) manifestBytes).flush();

			manifestWriter.close();
			manifestWriter = null;
			manifestStreamWriter.close();
			manifestStreamWriter = null;
			((OutputStream) manifestBytes).close();

			InputStream manifestStream = new ByteArrayInputStream(manifestBytes.toByteArray());
			jarWriter.addEntry(manifestStream, XMLFederationHelper.JAR_MANIFEST_NAME);
			manifestStream.close();
			manifestStream = null;

			if (jarWriter != null) {
				jarWriter.finalizeJar();
				jarWriter = null;
			}

			return anyWritten;
		} catch (Exception failure) {
			throw new WTException(failure);
		}
	}

	/**
	 * If the source repository is non-empty, a PreSendUpdate action for the ufid list runs first
	 * and is written at fileIndex. The export then runs, and each resulting file is added as an
	 * entry; its name is built from the current name by inserting fileIndex before every dot. Only
	 * the last name produced goes into the manifest. The method returns the number of entries
	 * added, or -1 when no export file was added.
	 */
	public int doExportOnly(FederationIXParameter ixParameter, IXBJarWriter jarWriter, int fileIndex, BufferedWriter manifestWriter) throws WTException {
		int entryCount = 0;
		boolean preActionWritten = false;
		if ((ixParameter.getSourceRepository() != null) && (!"".equals(ixParameter.getSourceRepository()))) {
			preActionWritten = doFederate(createRequestObject(ixParameter.getSourceRepository(), "PreSendUpdate", ixParameter.getUfidList()), jarWriter, fileIndex, manifestWriter);
			if (preActionWritten) {
				++entryCount;
				++fileIndex;
			}
		}
		ObjectExportParameters exportParams = ixParameter.getOEP();
		boolean fileExported = false;
		
		String importFileName = XMLFederationHelper.DEFAULT_IMPORT_FILE_NAME;
		IXBExpImpStatus status = null;
		if (null != exportParams) {
			String clientFileName = exportParams.getClientFileName();
			// A failed outcome throws the status's failure message. A successful export with zero
			// objects adds no files and leads to -1.
			status = IXBSvrHelper.service.doExport(exportParams, true);
			File[] exportedFiles = null;
			try {
				if ((null != status) && (status.getOutcome())) {
					if (status.getObjectCount() > 0) {
						IXBCommonStreamer exportStreamer = status.getStreamer();
						if (null != exportStreamer) {
							File[] streamerFiles = exportStreamer.getFiles();
							exportedFiles = new File[streamerFiles.length];
							int k = 0;
							for (File exportFile : streamerFiles) {
								fileExported = true;
								FileInputStream exportFileStream = new FileInputStream(exportFile);
								importFileName = importFileName.replace(".", String.valueOf(fileIndex) + ".");
								jarWriter.addEntry(exportFileStream, importFileName);

								++entryCount;
								++fileIndex;
								exportedFiles[(k++)] = exportFile;
								if (exportFileStream != null) {
									exportFileStream.close();
									exportFileStream = null;
								}
								exportFile = null;
							}
							streamerFiles = null;
						}
					}
				} else if ((null != status) && (!status.getOutcome())) {
					throw new WTException(status.getFailureMessage());
				}
			} catch (IOException ioError) {
				throw new WTException(ioError);
			} finally {
				// The streamer's files are deleted after they have been copied into the JAR.
				if (null != exportedFiles) {
					for (File exportedFile : exportedFiles) {
						exportedFile.delete();
					}
					exportedFiles = null;
				}
			}
		}
		if (!fileExported) {
			return -1;
		}
		writeManifestToJar(XMLFederationHelper.IMPORT_FILE_NAME, importFileName, manifestWriter);
		// The PostSendUpdate action runs only when the PreSendUpdate action produced an entry. It
		// is written at the index that follows the last export file.
		if ((preActionWritten) && (ixParameter.getSourceRepository() != null) && (!"".equals(ixParameter.getSourceRepository())) && (doFederate(createRequestObject(ixParameter.getSourceRepository(), "PostSendUpdate", ixParameter.getUfidList()), jarWriter, fileIndex, manifestWriter))) {
			++entryCount;
		}
		return entryCount;
	}
	
	/**
	 * Export parameters produce files through doIXExportOnly, and each later parameter replaces
	 * the files of an earlier one. Action requests run, and their response streams are collected
	 * into a pre-action map or a post-action map under numbered names; j counts only actions that
	 * returned a response. Pre-action entries are then written into the first file and post-action
	 * entries into the last file, which is the same file when there is only one.
	 */
	public File[] exportJar(FederationIXInterface[] exportItems) throws WTException {
		
		Map <String, InputStream> preData = new HashMap<String, InputStream>();
		Map <String, InputStream> postData = new HashMap<String, InputStream>();
		File[] files=null;
		int j =0;
		try {
			for (int k = 0; k < exportItems.length; k++) {
				if ((exportItems[k] instanceof FederationIXParameter)) {
					files = doIXExportOnly((FederationIXParameter) exportItems[k]);
				} else if ((exportItems[k] instanceof FederationActionRequestImpl)) {
					// The instanceof test matches only FederationActionRequestImpl, so other
					// FederationActionRequest types are skipped by this method.
					FederationActionRequest request = (FederationActionRequestImpl) exportItems[k];
					// The returned stream is a pipe filled by a background thread. It is drained
					// only when addEntries copies it into the JAR below.
					InputStream inputStream=doFederate(request);
					if(inputStream!=null){
						FedAction fedAction = request.getActionListAsReadyOnly().get(0);
						String actionFileName = null;
						if (FederationActionHelper.isPreAction(fedAction.getActionType())) {
							actionFileName = XMLFederationHelper.DEFAULT_PRE_ACTION_FILE_NAME.replace(".", String.valueOf(j) + ".");
							preData.put(actionFileName, inputStream);
						} else{
							actionFileName = XMLFederationHelper.DEFAULT_POST_ACTION_FILE_NAME.replace(".", String.valueOf(j) + ".");
							postData.put(actionFileName, inputStream);
						}
						j++;
					}
				 }
			
			}
			
			if(!preData.isEmpty()){	
				// Pre-action entries are written into the first exported file.
				File preActionFile= files[0];
				IXBNewJarWriter preActionJarWriter= null;
			
				try{
					preActionJarWriter =new IXBNewJarWriter(preActionFile.getAbsolutePath());
					preActionJarWriter.addEntries(preData);
				}finally
				{
					preActionJarWriter.finalizeJar();
				}
			}
			
			if(!postData.isEmpty()){	
				// Post-action entries are written into the last exported file.
				File postActionFile= files[files.length-1];
				IXBNewJarWriter postActionJarWriter= null;
			try{
					postActionJarWriter =new IXBNewJarWriter(postActionFile.getAbsolutePath());
					postActionJarWriter.addEntries(postData);
				}finally
				{
					postActionJarWriter.finalizeJar();
				}
			}
			return files;
			
	
			
		} catch (Exception failure) {
			throw new WTException(failure);
		}
	}
		
		
		/**
		 * The export runs only when the parameters have a non-empty collection or at least one
		 * generator. If this produces no files (no export ran, zero objects, or no streamer), an
		 * empty archive is created instead. That archive is either the server save file when the
		 * jar-in-jar flag is set, or chunk 1 of the jar path taken from the parameters. As a
		 * result, any non-null parameter set yields exactly one or more files; null parameters
		 * give null.
		 */
		public File[] doIXExportOnly(FederationIXParameter ixParameter) throws WTException {
					
			File[] files=null;
			
			ObjectExportParameters oep = ixParameter.getOEP();		
			if (null != oep) {
				
				if((oep.getCollection()!=null && !oep.getCollection().isEmpty()) || (oep.getGenerators()!=null && oep.getGenerators().length!=0 )){
					IXBExpImpStatus  status = null;
					try {
						status = IXBSvrHelper.service.doExport(oep, true);
						if ((null != status) && (status.getOutcome())) {
							if (status.getObjectCount() > 0) {
								IXBCommonStreamer streamer = status.getStreamer();
								if (null != streamer) {
									files = streamer.getFiles();
									
								}
							}
						} else if ((null != status) && (!status.getOutcome())) {
							throw new WTException(status.getFailureMessage());
						}
					}catch(Exception e){
						throw new WTException(e);
					}
				} 
				
				if(files ==null){
				File emptyExportFile;
				
					if(oep.isJarInJarFlag()){
						emptyExportFile= StandardIXBService.getSaveFileOnServer(); 
					}
					else
					{
						String chunkFileName =IxbHndHelper.getChunkFileName( IxbHelper.getJarFileFromExportParams(oep).getPath(), 1); 
						 emptyExportFile= new File(chunkFileName);
					}
				
					try {
						// Missing parent directories are created first. The zip file system is
						// opened with create=true and closed at once, which leaves an empty
						// archive at that path.
						Files.createDirectories(emptyExportFile.getParentFile().toPath());
						Map <String, String> env = new HashMap<>(); 
						env.put("create","true");    
						FileSystem zipfs=WorkPackageClassProxyFoundation.getZipFileSystem(emptyExportFile, env);
						zipfs.close();
					
					} catch (IOException e) {
						throw new WTException(e);
					}
					files = new File[1];
					files[0]=emptyExportFile;
				}
			}
			return files;
			
		}

	/**
	 * Runs the request, and when the response has content writes it as a pre- or post-action entry
	 * numbered with fileIndex, followed by its manifest line. The result is true only when an
	 * entry was written; a null request or an empty response gives false.
	 */
	public boolean doFederate(FederationActionRequest federationRequest, IXBJarWriter jarWriter, int fileIndex, BufferedWriter manifestWriter) throws WTException {
		boolean responseWritten = false;
		if (null != federationRequest) {
			XMLFederationActionResponseImpl federationResponse = new XMLFederationActionResponseImpl(federationRequest);
			FederationInfrastructureServerHelper.service.performAction(federationRequest, federationResponse);
			if (federationResponse.responseExists()) {
				FedAction fedAction = federationRequest.getActionListAsReadyOnly().get(0);
				String actionFileName = null;
				if (FederationActionHelper.isPreAction(fedAction.getActionType())) {
					actionFileName = XMLFederationHelper.DEFAULT_PRE_ACTION_FILE_NAME.replace(".", String.valueOf(fileIndex) + ".");
				} else
					actionFileName = XMLFederationHelper.DEFAULT_POST_ACTION_FILE_NAME.replace(".", String.valueOf(fileIndex) + ".");
				writeActionToJar(jarWriter, federationResponse, actionFileName);
				writeManifestToJar(XMLFederationHelper.ACTION_FILE_NAME, actionFileName, manifestWriter);
				responseWritten = true;
			}
		}
		return responseWritten;
	}
	
	/**
	 * Runs the request and returns a pipe from which its XML response can be read. The result is
	 * null for a null request or an empty response. The caller must read the stream, because the
	 * writer thread blocks once the pipe's buffer is full.
	 */
	public InputStream doFederate(FederationActionRequest federationRequest) throws WTException {
		InputStream responseStream=null;
		if (null != federationRequest) {
			XMLFederationActionResponseImpl federationResponse = new XMLFederationActionResponseImpl(federationRequest);
			FederationInfrastructureServerHelper.service.performAction(federationRequest, federationResponse);
			if (federationResponse.responseExists()) {
				responseStream =writeActionResponseToStream(federationResponse);
			}
		}
		return responseStream;
	}

	/**
	 * Each entry starts with a newline, so every key=value pair follows the header on its own line
	 * and the manifest has no trailing newline.
	 */
	private void writeManifestToJar(String manifestKey, String manifestValue, BufferedWriter manifestWriter) throws WTException {
		try {
			manifestWriter.newLine();
			manifestWriter.write(new StringBuilder().append(manifestKey).append("=").append(manifestValue).toString());
		} catch (FileNotFoundException notFound) {
			throw new WTException(notFound);
		} catch (UnsupportedEncodingException encodingError) {
			throw new WTException(encodingError);
		} catch (IOException ioError) {
			throw new WTException(ioError);
		}
	}

	/**
	 * The response is serialised through a pipe, and a separate thread adds it to the JAR. The
	 * piped streams require the reader and writer to be on different threads. The caller then
	 * waits until the writer thread has finished the entry.
	 */
	private void writeActionToJar(IXBJarWriter jarWriter, XMLFederationActionResponseImpl federationResponse, String entryName) throws WTException {
		try {
			PipedOutputStream pipeOut = new PipedOutputStream();
			PipedInputStream pipeIn = new PipedInputStream(pipeOut);
			Object lock = new Object();
			JarWriter entryWriter = new JarWriter(pipeIn, entryName, jarWriter, lock);
			// The reader thread is started before any bytes are written. A PipedOutputStream
			// blocks when its buffer is full, and with no reader running this thread would wait
			// forever.
			new WTThread(entryWriter).start();
			BufferedOutputStream bufferedPipeOut = new BufferedOutputStream(pipeOut);
			federationResponse.toXMLOutputStream(bufferedPipeOut);
			bufferedPipeOut.flush();
			pipeOut.flush();
			// Closing the pipe signals end of stream to the reader. Without it, addEntry would
			// keep waiting for more data and done would never be set.
			bufferedPipeOut.close();
			bufferedPipeOut = null;
			pipeOut.close();
			pipeOut = null;
			// done is checked under the lock in a loop. This covers a writer that finishes before
			// wait is entered, as well as spurious wakeups.
			synchronized (lock) {
				while (!entryWriter.done)
					lock.wait();
			}
		} catch (IOException ioError) {
			logger.error("IO Exception", ioError);
			throw new WTException(ioError);
		} catch (InterruptedException interrupted) {
			logger.error("Thread Interrupted", interrupted);
		}
	}

	/**
	 * Returns the read end of the pipe at once, while a plain Thread serializes the response into
	 * the write end. The finally block closes the write end so the reader sees end of stream even
	 * if serialization fails. Such a failure is logged and rethrown in the background thread, not
	 * in the caller's.
	 */
	private InputStream writeActionResponseToStream(XMLFederationActionResponseImpl federationResponse) throws WTException {
		try {
			PipedOutputStream pipeOut = new PipedOutputStream();
			PipedInputStream pipeIn =new PipedInputStream(pipeOut);
			
			final XMLFederationActionResponseImpl response=federationResponse;
			final BufferedOutputStream actionStream  = new BufferedOutputStream(pipeOut);
			
			logger.debug("Writing ActionResponse to Stream...");
			new Thread(new Runnable() {
				public void run() {
					try {
						response.toXMLOutputStream(actionStream);
						logger.debug("Writing ActionResponse to Stream finished.");
					} catch (WTException wte) {
						logger.error("Error occurred while writing ActionResponse to Stream",wte);
						throw new WTRuntimeException(wte);
					} finally {
						try {
							actionStream.close();
						} catch (IOException e) {
							// failure on close is ignored
						}
					}
				}
			}).start();
			return pipeIn;
		} catch (IOException ioError) {
			logger.error("IO Exception", ioError);
			throw new WTException(ioError);
		}
	}

	/**
	 * The list must not be empty, because its first element is passed separately to
	 * createFedPackage.
	 */
	private FedPackage getFedPackage(ArrayList<String> ufids) throws WTException {
		return FederationActionRequestImpl.createFedPackage(ufids.get(0), ufids);
	}

	/**
	 * Builds a request that targets the local repository's GUID, comes from the given source, has
	 * resend set to false and holds one action of the given type with a single package for the
	 * ufids. Any failure is wrapped in a WTException.
	 */
	private FederationActionRequestImpl createRequestObject(String sourceRepository, String actionType, ArrayList<String> ufids) throws WTException {
		try {
			FedPackage fedPackage = getFedPackage(ufids);

			FederationActionRequestImpl newRequest = new FederationActionRequestImpl();
			newRequest.setTargetRepository(FederatableServerHelper.getLocalRepository().getGuid());
			newRequest.setSourceRepository(sourceRepository);
			newRequest.setResend(false);

			List<FedPackage> packages = new ArrayList<FedPackage>();
			packages.add(fedPackage);
			newRequest.addAction(actionType, packages);
			return newRequest;
		} catch (Exception failure) {
			throw new WTException(failure);
		}
	}

	/**
	 * Returns null when directory creation throws. PP has an empty body, so the exception text is
	 * discarded.
	 */
	public File getSaveDirectoryOnServer() {
		try {
			return getUniqueDirectoryNameToSave();
		} catch (Exception failure) {
			PP("getSaveDirectoryOnServer Exception:" + failure.toString());
		}
		return null;
	}

	/**
	 * The base name is the current time in milliseconds, a dash and a random int, for example
	 * "1000-42". If that name is taken, "1000-42_1", "1000-42_2" and so on up to "_9999" are
	 * tried. The result is null when mkdirs fails, which also happens when every candidate already
	 * exists.
	 */
	protected synchronized File getUniqueDirectoryNameToSave() throws IOException {
		String timestamp = Long.toString(System.currentTimeMillis());
		int randomInt = randomNumGenerator.nextInt();
		String baseName = timestamp + "-" + randomInt;
		File directory = new File(FEDERATION_TEMP_DIRECTORY, baseName);
		if (directory.exists()) {
			int k = 1;
			while (k < 10000) {
				String suffixedName = baseName + "_" + k;
				directory = new File(FEDERATION_TEMP_DIRECTORY, suffixedName);
				if (directory.exists())
					k++;
				else
					break;
			}
		}
		if (!directory.mkdirs()) {
			directory = null;
		}
		return directory;
	}

	/**
	 * Resolves the entry name inside the directory and requires its canonical path to start with
	 * the canonical directory path plus a separator. A name such as "../x.jar" therefore throws
	 * instead of writing outside the directory. The entry is copied into the file and the output
	 * stream is closed; closing the input stream is left to the caller.
	 */
	protected File getJarInJarFile(InputStream entryStream, String directoryPath, String entryName) throws WTException {
		File nestedJar = new File(directoryPath, entryName);
		FileOutputStream nestedJarStream = null;
		try {
			String basePath = new File(directoryPath).getCanonicalPath() + File.separator;
			if (!nestedJar.getCanonicalPath().startsWith(basePath)) {
				throw new WTException("Entry is outside of the target directory: " + entryName);
			}
			nestedJarStream = new FileOutputStream(nestedJar);
			IXBJarWriter.copyStreams(entryStream, nestedJarStream);
		} catch (IOException ioError) {
			throw new WTException(ioError);
		} finally {
			try {
				if (nestedJarStream != null) {
					nestedJarStream.close();
					nestedJarStream = null;
				}
			} catch (IOException closeError) {
				throw new WTException(closeError);
			}
		}
		return nestedJar;
	}

	/**
	 * For each pre-action document and then each post-action document, maps the first action's
	 * type to the object count of its first locatable package. When two documents share a type,
	 * the later document's count replaces the earlier one.
	 */
	public Map<String, Long> getActionData(IxbReadRepository repository) throws WTException {
		Map<String, Long> data = new HashMap<String, Long>();
		List<IxbDocument> actionDocs = getActionDocs(repository, true);
		actionDocs.addAll(getActionDocs(repository, false));
		for (IxbDocument doc : actionDocs){
			FedAction action = new XMLFederationActionRequestImpl(doc).getActionListAsReadyOnly().get(0);
			LocatableFedActionPackage actionPackage = action.getLocatablePackage().get(0);
			long size = actionPackage.getObject().size();
			data.put(action.getActionType(), size);
		}
		return data;
	}

	private void PP(String message) {
	}

	/**
	 * Copies the piped response into the JAR as one named entry on its own thread. The finally
	 * block sets done and notifies the lock, so the waiting caller is released even when addEntry
	 * fails.
	 */
	private class JarWriter implements Runnable {
		private BufferedInputStream bis = null;
		private Object lockObj = null;
		private IXBJarWriter jar = null;
		private String fileName = null;
		/**
		 * Written and read only while holding lockObj, which makes the update visible to the
		 * waiting thread.
		 */
		private boolean done = false;

		public JarWriter(InputStream entryStream, String entryName, IXBJarWriter jarWriter, Object lock) {
			this.lockObj = lock;
			this.jar = jarWriter;
			this.fileName = entryName;
			this.bis = new BufferedInputStream(entryStream);
		}

		public void run() {
			try {
				this.jar.addEntry(this.bis, this.fileName);
				this.bis.close();
				this.bis = null;
			} catch (IOException ioError) {
				FederationIXApplication.logger.error("IO Exception", ioError);
			} finally {
				synchronized (this.lockObj) {
					this.done = true;
					this.lockObj.notify();
				}
			}
		}
	}
	
	
	/**
	 * Adds entries to an existing JAR through a zip file system. When the file name has characters
	 * other than letters and digits, or the file is not writable, the writer works on a temporary
	 * copy that finalizeJar puts back in place of the original.
	 */
	private class IXBNewJarWriter{

		/** ZipFileSystem instance which is an instance of FileSystem for Jar file on default filesystem */
		private FileSystem zfs = null;
		/*
		 * Temporary copy of the JAR, used when the original is not writable or its name contains special characters
		 */
		private Path tempJarFile = null;
		/** Original JAR File*/
		private Path origJarFile = null;
		
		public IXBNewJarWriter(String jarFile) throws IOException {
			initialize(jarFile);
		}
		
		/**
		* Reads the jar file name and initializes the zip filesystem
		*
		* @param aJarFile
		* name of the JAR file
		*/
		private void initialize(String aJarFile) throws IOException {

			// When the file is not writable, Windows copies it to java.io.tmpdir under the
			// possibly renamed name; other systems only print an error and go on with the
			// original. When the file is writable but the name was changed, the original is moved
			// to the new name in the same directory. For example, "my file.jar" contains a space,
			// so it becomes "fedix_<millis>.jar".
			origJarFile = Paths.get(aJarFile);
			String jarName = origJarFile.toFile().getName();
			if(containsSpecialCharacter(jarName)) {
				jarName = "fedix_" + System.currentTimeMillis() + ".jar";
			} 
			
			if(!Files.isWritable(origJarFile)){
				//The file is not writable, so adding action files to it directly would fail;
				//a temporary copy is modified instead.
				System.out.println("JAR file is not modifiable. So creating a Temparary copy for modification which will replace Original JAR at the end");
				String osName = System.getProperty("os.name");
				if ( osName.toUpperCase().contains("WIN")){
					tempJarFile = Paths.get(System.getProperty("java.io.tmpdir"),jarName);
					Files.copy( origJarFile, tempJarFile , StandardCopyOption.REPLACE_EXISTING );
					URI jarURI = URI.create("jar:file:" + tempJarFile.toUri().getPath());
				} else {
					System.out.println("ERROR: Jar file is not writable");
				}
				
					
			} else if(!jarName.equals(origJarFile.toFile().getName())){
				tempJarFile = Paths.get(origJarFile.getParent().toFile().getAbsolutePath(), jarName);
				Files.move(origJarFile, tempJarFile, StandardCopyOption.REPLACE_EXISTING);
			}
			
			URI jarURI = null;
			if (tempJarFile != null){
				jarURI = URI.create("jar:file:" + tempJarFile.toUri().getPath());	
			} else {
				jarURI = URI.create("jar:file:" + origJarFile.toUri().getPath());	
			}
			//create FileSystem instance for given JAR file
			zfs = FileSystems.newFileSystem(jarURI, new HashMap<String,String>());
		}

		/**
		* @param inputStream
		* the InputStream to be written to the JAR.
		* @param entry
		* the name of the entry in the JAR file
		*
		*/
		public void addEntry(InputStream inputStream, String entry) throws IOException {

			// A single entry is wrapped in a one-element map so that it follows the same path as
			// addEntries.
			Map<String,InputStream> zfsEntry = new HashMap<String,InputStream>();
			zfsEntry.put(entry, inputStream);
			 addEntries(zfsEntry);	
			
		}
		
		/**
		 * Each key is resolved below the JAR root, and any missing parent directories are created
		 * inside the JAR. Files.copy is called without REPLACE_EXISTING, so an entry name that
		 * already exists throws FileAlreadyExistsException. Streams are read to the end but not
		 * closed here, and entries are written in HashMap iteration order.
		 */
		public void addEntries(Map<String,InputStream> inputData) throws IOException {

			
			Path newJarEntry =null;
			Path newJarEntryParnt = null;
			Path rootPath = zfs.getPath("/");
			
			for (Map.Entry<String, InputStream> entry : inputData.entrySet()) {
				// Create a full path below the JAR's root
				newJarEntry = Paths.get(entry.getKey());
				Path jarEntry = zfs.getPath(rootPath.toString(),newJarEntry.toString());
				// Create subdirectories in the JAR if they don't already exist.
				newJarEntryParnt = jarEntry.getParent();
				if (Files.notExists(newJarEntryParnt)) {
					Files.createDirectories(newJarEntryParnt);
				}

				// Write the data to the Path
				Files.copy(entry.getValue(), jarEntry);
			}
		}

		private boolean containsSpecialCharacter(String jarName){
			// Removes the text from the last dot onward, for example ".jar", and then looks for
			// any character that is not a letter or digit. "a-b.jar" reduces to "a-b", which
			// contains "-", so the result is true. The name is expected to contain a dot.
			String name = jarName.replace(jarName.substring(jarName.lastIndexOf("."),jarName.length()), "");
			Pattern specialCharPattern = Pattern.compile("[^a-z0-9]", Pattern.CASE_INSENSITIVE);
			Matcher specialCharMatcher = specialCharPattern.matcher(name);
			return specialCharMatcher.find();
		}
		
		/**
		 * Replaces each non-alphanumeric character in the base name with "_" and keeps the
		 * extension, so "my file.jar" becomes "my_file.jar".
		 */
		private String replaceSpecialCharacter(String jarName){
			String extension = jarName.substring(jarName.lastIndexOf("."),jarName.length());
			String name = jarName.replace(extension, "");
			Pattern specialCharPattern = Pattern.compile("[^a-z0-9]", Pattern.CASE_INSENSITIVE);
			Matcher specialCharMatcher = specialCharPattern.matcher(name);
			if(specialCharMatcher.find()) {
				name = specialCharMatcher.replaceAll("_");
			}
			return name+extension;
		}
		/**
		* Closes the zip filesystem and, if a temporary copy was used, puts it back in place of the original JAR.
		*/
		public void finalizeJar() throws IOException {
			// Closing the zip file system writes the changes to disk. It must happen before the
			// temporary copy is copied or moved back.
			zfs.close();
			if (tempJarFile != null){

				try {
					// After a Windows temp copy the original still exists and is overwritten.
					// After a rename it was moved away, so the temp file is moved back to its old
					// name. Errors are only printed, and any temp file still present is deleted.
					if (Files.exists(origJarFile, LinkOption.NOFOLLOW_LINKS) ){
						Files.copy( tempJarFile, origJarFile, StandardCopyOption.REPLACE_EXISTING );
					} else {
						Files.move(tempJarFile, origJarFile, StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (Exception e) {
					System.out.println("!!! ERROR: Unable to update the JAR to add action files !!!");
				} finally {
					if(Files.exists(tempJarFile, LinkOption.NOFOLLOW_LINKS)){
						Files.delete(tempJarFile);
					}
				}
			}// End if tempJarFile !=null
		 }
	}

}
