package wt.fv.uploadtocache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import wt.clients.util.http.MultiPartPostListener;
import wt.security.NetAccess;
import wt.util.WTException;

public class DoUploadToCache_Client
{
	private static boolean VALID_EMPTY_FILE = false;
	private static boolean IGNORE_FILE_MOVE_CHECK = false;

	static
	{
		try
		{
			VALID_EMPTY_FILE = UploadToCacheHelper.isEmptyFileValid();
			IGNORE_FILE_MOVE_CHECK = UploadToCacheHelper.isIgnoreFileMoveCheckEnabled();
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.err);
			// Failing to read either setting makes the class unusable, rather than quietly falling
			// back to the defaults.
			throw new ExceptionInInitializerError(t);
		}
	}

	public static CachedContentDescriptor[] doUploadToCache_Client(CacheDescriptor cacheDescriptor, InputStream[] streams,
			long fileSizes[]) 
					throws WTException {
		return doUploadToCache_Client(cacheDescriptor, streams, fileSizes, null, null);
	}


	/*
	 * Same as doUploadToCache_Client, under the misspelled method name.
	 */
	public static CachedContentDescriptor[] doUploadToChache_Client(CacheDescriptor cacheDescriptor, InputStream[] streams,
			long fileSizes[]) 
					throws WTException {
		return doUploadToCache_Client(cacheDescriptor, streams, fileSizes, null, null);
	}


	/**
	 * This method supports to show progress bar and cancellation request of upload.
	 */
	public static CachedContentDescriptor[] doUploadToCache_Client(CacheDescriptor cacheDescriptor, InputStream[] streams,
			long fileSizes[], MultiPartPostListener iHandler, int[] cancellationFlag)
					throws WTException {

		return chunk_doUploadToCache_Client(cacheDescriptor, streams, fileSizes, iHandler, cancellationFlag);
	}


	/**
	 * Write the master URL, streamsIds, FileNames, fileSizes in the output
	 * connetion. This inforation will be used by the sever side for the upload.
	 */
	private static void writeInfoForUploadInConnectionWithReplica(URLConnection con, String masterUrl,
			long fileSizes[], long streamIds[], long fileNames[])
	throws WTException {

		int numFiles = fileSizes.length;

		try
		{
			// temporarily writing all in a buffer to find out the total
			// buffer size.
			// This is neeed as we need to set content-length header
			// for the connection
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(masterUrl);
			oos.writeObject(fileSizes);
			oos.writeObject(streamIds);
			oos.writeObject(fileNames);

			byte[] byteArray = bos.toByteArray();
			long totalsize = byteArray.length;

			PP("+++ URLConnection Class:" + con.getClass());
			if (con instanceof HttpURLConnection)
			{
				con.setRequestProperty("content-length", "" + totalsize);
				con.setRequestProperty("content-type", "application/octet-stream");        
				((HttpURLConnection) con).setRequestMethod("POST");
				NetAccess.getNetAccess().connect(con);
			}
			else
			{
				PP(" ** Not instanceof HttpURLConnection........");
				NetAccess.getNetAccess().connect(con);      
			}
			try (OutputStream os = con.getOutputStream()) {
				// writing data in the output connection
				os.write(byteArray);
				os.flush();
			}

		}
		catch (Exception e)
		{
			// Errors are only logged and not rethrown. The caller then proceeds to read the
			// response of a request that may not have been sent.
			LogHelper.devExc(e, "writeInfoForUploadInConnectionWithReplica: con=" + con);
		}
	}

	/**
	 * Reads the folder ids returned by the server after the upload check.
	 */
	private static long[] readUploadResultFromConnectionWithReplica(URLConnection con)
	throws WTException {

		long folderIds[] = null;
		try
		{
			// grab the input stream
			InputStream is = NetAccess.getNetAccess().getInputStream(con);

			// de-serialize the folder ids
			ObjectInputStream ois = newLongArrayInputStream(is);
			// Returns null if reading or deserializing fails. The caller then fails when it
			// dereferences the result, and that exception is handled there.
			folderIds = (long[]) ois.readObject();
		}
		catch (Exception e)
		{
			LogHelper.devExc(e, "readUploadResultFromConnectionWithReplica: con=" + con);
		}
		return folderIds;
	}

	/**
	 * Opens an object stream that only resolves the long[] class sent back by the server.
	 */
	private static ObjectInputStream newLongArrayInputStream(InputStream is) throws IOException {
		return new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Only long[] may be deserialized from a server response. Any other class, or any
				// proxy, is rejected before it is resolved.
				if (!long[].class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in server response");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in server response");
			}
		};
	}


	/**
	 * Copy data from input stream to the output stream and update the MultiPartPostListener
	 * 
	 * @param i
	 * @param os
	 * @param iHandler
	 * @param fileIndex
	 * @param totalFiles
	 * @throws IOException 
	 */
	private static final void copyStream(InputStream i, OutputStream os, MultiPartPostListener iHandler, int[] cancellationFlag, int fileIndex, int totalFiles) throws IOException {
		byte[] buf = new byte[10 * 1024];
		int len;
		long progress = 0;

		// A read of 0 also ends the copy, just like end of stream.
		while ((len = i.read(buf, 0, buf.length)) > 0) {
			if(iHandler!=null) {
				iHandler.operationProgress(fileIndex, totalFiles, progress);

				// Cancellation is checked only when a listener is given. The value 2 in
				// cancellationFlag[0] means cancel, so callers passing a listener must also pass a
				// non-null flag array.
				if(cancellationFlag[0] == 2) {
					//The user has asked for upload to be canceled
					//So we will now halt the upload process
					PP ("Received Cancel Request.  Aborting upload.");
					throw new IOException("Received Cancel Request.  Upload aborted.");
				}
			}
			os.write(buf, 0, len);
			progress += len;
		}
		os.flush();
		PP("copyStream length=" + progress);
	}

	public final static void copyStream(InputStream i, OutputStream os) throws IOException {
		byte[] buf = new byte[10 * 1024];
		int len;
		// An int counter here, so the logged length wraps for streams over 2 GB. The counter is
		// used only for logging.
		int progress = 0;
		while ((len = i.read(buf, 0, buf.length)) > 0) {
			os.write(buf, 0, len);
			progress += len;
		}
		os.flush();
		PP("copyStream length=" + progress);
	}

	private static void PP(String s) {
		LogHelper.devLog("DoUploadToCache_Client: " + s);
	}

	public static CachedContentDescriptor[] chunk_doUploadToCache_Client(CacheDescriptor cacheDescriptor,
			InputStream inputStreams[], long fileSizes[], MultiPartPostListener iHandler, int[] cancellationFlag) throws WTException {
		return chunk_doUploadToCache_Client(cacheDescriptor, inputStreams, fileSizes, iHandler, cancellationFlag, null);
	}	

	/**
	 * Uploads the files into the cache in chunks of at most 5120000 bytes each.
	 * 
	 * @param CacheDescriptor cacheDescriptor,
	 * @param InputStream[] inputStreams - the files we want to upload into the cache
	 * @param long[] fileSizes - array of sizes (in bytes) of the files we wish to upload
	 * @return the descriptors of the uploaded files, or null on failure or cancellation
	 * @throws WTException
	 */
	public static CachedContentDescriptor[] chunk_doUploadToCache_Client(CacheDescriptor cacheDescriptor,
			InputStream inputStreams[], long fileSizes[], MultiPartPostListener iHandler, int[] cancellationFlag, String[] contentIdentities) throws WTException {

		long vaultId = cacheDescriptor.getVaultId();
		long folderId = cacheDescriptor.getFolderId();
		String v = Long.toString(vaultId);
		String f = Long.toString(folderId);
		Vector results = new Vector();

		//Here we use a new value to specify that we might be uploading in chunks
		String theURL = cacheDescriptor.getCacheUrl() + "&" + "UploadInChunks" + "=true";
		PP("chunk_doUploadToChache_Client theURL=" + theURL);

		try {
			// Loop through the files in inputStreams and upload in chunks.

			int numFiles = inputStreams.length;
			for (int i = 0; i < numFiles; i++) {
				// goToNextFile must be called before reading the current stream id and file name,
				// so the descriptor's file order must match inputStreams.
				cacheDescriptor.goToNextFile();
				long streamId = cacheDescriptor.getCurrentFileStreamId();
				long fileName = cacheDescriptor.getCurrentFileName();
				long fileSize = fileSizes[i];
				String contentIdentity = null;
				if (contentIdentities != null) {
					contentIdentity = contentIdentities[i];
				}

				// A missing content identity only logs a warning. The upload continues and the
				// descriptor carries a null identity.
				if (contentIdentities == null || contentIdentity == null) {
					Exception e = new Exception("ContentIdentity is not provided by client.");
					System.out.println("************************************************************");
					System.out.println("Warning : ContentIdentity is not provided by client.");
					System.out.println("************************************************************");
					e.printStackTrace();
				}

				// offSet[0] is the start offset of the next chunk and offSet[1] is the length of
				// the current chunk. Both are sent to the server as a single long[].
				long[] offSet = {0, 0};
				long[] result = {0, 0};
				InputStream theChunkStream = inputStreams[i];
				byte[] bytes = new byte[5120000];
				boolean error = false;
				long fileId = -1;

				PP("chunk_doUploadToChache_Client Transferring file name [" + fileName + "], size [" + fileSize + "], contentIdentity [" + contentIdentity + "]");
				boolean isZeroSizeFile = false;
				if (fileSize == 0) {
					isZeroSizeFile = true;
				}

				// Read from the stream in chunks
				while ((!error) && ((fileSize > offSet[0]) || (VALID_EMPTY_FILE && isZeroSizeFile))) {
					isZeroSizeFile = false;
					if(iHandler!=null) {
						iHandler.operationProgress(i + 1, numFiles, offSet[0]);
						// Cancellation is only seen between chunks, so up to one more 5120000-byte
						// chunk may be sent after the request. It returns null and discards the
						// descriptors already built.
						if(cancellationFlag[0] == 2){
							//The user has asked for upload to be canceled
							//So we will now halt the upload process
							PP ("Received Cancel Request.  Aborting Upload.");
							return null;
						}
					}

					int amount = 0;
					// Fills the 5120000-byte buffer completely unless the file ends first. For
					// example, a 12000000-byte file goes out as chunks of 5120000, 5120000 and
					// 1760000 bytes. The read must stop at fileSize, so bytes past the declared
					// size are never sent.
					while ((amount < 5120000) && ((offSet[0] + amount) < fileSize)) {
						int read = theChunkStream.read(bytes, amount, (int) Math.min(5120000 - amount, fileSize - offSet[0] - amount));
						// A stream that ends before fileSize bytes have been read fails the whole
						// upload. The catch below turns this into a null result.
						if (read < 0) {
							throw new Exception ("File name [" + fileName + "], Entire file could not be read");
						}
						amount += read;
					}

					// Now send the chunk - start offset and chunk length in offSet,
					// then the chunk itself
					offSet[1] = amount;
					PP("ChunkUpload sending file chunk [" + offSet[0]/1024 + "]Kb - [" + offSet[1]/1024 + "]Kb");
					// result[0] from the previous chunk is passed back as the file id. It is 0 for
					// the first chunk, and later chunks append to the file the server returned.
					result =  chunk_Upload(new URL(theURL), cacheDescriptor.getMasterUrl(), bytes, offSet, fileName, fileSize, result[0]);
					PP("ChunkUpload file chunk saved to F[" + result[0] + "] - Current size [" + result[1]/1024 + "]Kb");

					// At this point we need to decide whether to continue - 
					// if there's been an error then we won't get a 'fileId'
					// returned from the server.
					offSet[0] += offSet[1];
					offSet[1] = 0;
					fileId = result[0];

					// A non-positive file id, including the {-1, 0} that chunk_Upload returns on
					// any failure, ends the loop for this file. The descriptor is still added with
					// that fileId, so callers must check it.
					if (fileId <= 0) {
						error = true;
					} else if (result[1] != offSet[0]) {
						// The server's file size must match what has been sent so far.
						throw new Exception ("Mismatch in clietnt AND server file size!!!!");
					}	   
				}

				results.addElement(new CachedContentDescriptor(streamId, fileId, fileSize, 0, (contentIdentity)));
			}
		} 
		catch(Exception e) {
			LogHelper.devExc(e, "chunk_doUploadToCache_Client: theURL=" + theURL + '.');
			return null;
		}

		CachedContentDescriptor[] res = new CachedContentDescriptor[results.size()];
		for (int i = 0; i < results.size(); i++) {
			res[i] = (CachedContentDescriptor) results.elementAt(i);
		}
		return res;
	}


	/**
	 * Sends one chunk to the cache and returns the server's file id and current file size,
	 * or {-1, 0} on failure.
	 */
	private static long[] chunk_Upload(URL url, String mastersite, byte[] bytes, long[] theOffSet, long fileName, long fileSize, long fileId)
	throws WTException {
		try
		{
			// temporarily writing all in a buffer to find out the total
			// buffer size.
			// This is neeed as we need to set content-length header for the
			// connection
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(mastersite);
			oos.writeObject(theOffSet);

			oos.writeObject(new Long(fileName));
			oos.writeObject(new Long(fileSize));
			oos.writeObject(new Long(fileId));

			byte[] byteArray = bos.toByteArray();
			// content-length must cover the serialized header plus the raw chunk bytes written
			// after it. The header is built in memory first so its length is known before
			// connecting.
			long totalsize = byteArray.length + theOffSet[1];

			URLConnection con = url.openConnection();
			con.setAllowUserInteraction(false);
			con.setDoOutput(true);
			con.setDoInput(true);
			NetAccess netAccess = NetAccess.getNetAccess();

			PP("+++ URLConnection Class:" + con.getClass());

			if (con instanceof HttpURLConnection) {
				con.setRequestProperty("content-length", "" + totalsize);
				con.setRequestProperty("content-type", "application/octet-stream");
				((HttpURLConnection) con).setRequestMethod("POST");
				netAccess.connect(con);
			} else {
				PP(" ** Not instanceof HttpURLConnection........");
				netAccess.connect(con);
			}

			try (OutputStream os = con.getOutputStream()) {
				// writing data in the output connection
				os.write(byteArray);
				// Only the filled part of the shared buffer is sent. Bytes beyond theOffSet[1] may
				// still hold data from an earlier chunk.
				os.write(bytes, 0, (int) theOffSet[1]);
				os.flush();
			}

			int respCode = HttpURLConnection.HTTP_BAD_REQUEST;

			if (con instanceof HttpURLConnection) {
				respCode = netAccess.getResponseCode((HttpURLConnection) con);
				if (respCode != HttpURLConnection.HTTP_OK) {
					throw new WTException("Http Request failed: " + url.toString() + ";\nResponse code is " + respCode);
				}
			}

			InputStream is = netAccess.getInputStream(con);
			ObjectInputStream ois = newLongArrayInputStream(is);
			long[] result = (long[]) ois.readObject();
			ois.close();

			return result;
		} catch (Exception e) {
			LogHelper.devExc(e, "chunk_Upload: failed to upload chunk");
			// Every failure, including a non-200 response, becomes {-1, 0}. The caller treats this
			// as an error through fileId <= 0.
			return new long[] {-1, 0};
		}
	}


	public static CachedContentDescriptor[] doUploadToCache_Client(CacheDescriptor cacheDescriptor, InputStream[] streams,
			long fileSizes[], String[] contentIdentities) 
					throws WTException {
		return doUploadToCache_Client(cacheDescriptor, streams, fileSizes, null, null, contentIdentities);
	}


	/*
	 * Same as doUploadToCache_Client, under the misspelled method name.
	 */
	public static CachedContentDescriptor[] doUploadToChache_Client(CacheDescriptor cacheDescriptor, InputStream[] streams,
			long fileSizes[], String[] contentIdentities) 
					throws WTException {
		return doUploadToCache_Client(cacheDescriptor, streams, fileSizes, null, null, contentIdentities);
	}


	/**
	 * This method supports to show progress bar and cancellation request of upload.
	 */
	public static CachedContentDescriptor[] doUploadToCache_Client(CacheDescriptor cacheDescriptor, InputStream[] streams,
			long fileSizes[], MultiPartPostListener iHandler, int[] cancellationFlag, String[] contentIdentities)
					throws WTException {

		return chunk_doUploadToCache_Client(cacheDescriptor, streams, fileSizes, iHandler, cancellationFlag, contentIdentities);
	}

	/**
	 * check and generate the required files data for moving
	 * 
	 * @param CacheDescriptor cacheDescriptor,
	 * @param long[] fileSizes - array of sizes (in bytes) of the files we wish to upload into the cache
	 * @param String[] contentIdentities
	 * @return CachedContentDescriptor
	 * @throws WTException
	 */
	public static CachedContentDescriptor[] checkUploadToCache_Client(CacheDescriptor cacheDescriptor, long fileSizes[], String[] contentIdentities) throws WTException {

		URL url1=null,url2 = null;
		try
		{
			// Both URLs are parsed only to reject malformed ones early with a WTException, before
			// any network work starts.
			url1 = new URL(cacheDescriptor.getMasterUrl());
			url2 = new URL(cacheDescriptor.getCacheUrl());
		}
		catch (Exception e)
		{
			throw new WTException(e);
		}

		long vaultId = cacheDescriptor.getVaultId();
		long folderId = cacheDescriptor.getFolderId();
		String v = Long.toString(vaultId);
		String f = Long.toString(folderId);
		String theURL = cacheDescriptor.getCacheUrl();
		PP("checkUploadToCache_Client theURL=" + theURL);

		long[] t_realFolderIds = null;
		try
		{
			long[] streamIds = cacheDescriptor.getStreamIds();
			long[] fileNames = cacheDescriptor.getFileNames();
			InputStream is = null;

			int respCode = HttpURLConnection.HTTP_BAD_REQUEST;
			NetAccess netAccess = null;
			t_realFolderIds = null;
			PP("checkUploadToCache_Client 01-003");

			URL url = new URL(theURL);

			if(IGNORE_FILE_MOVE_CHECK) {
				long fId = 0;
				// take the folder id from the FolderId query parameter of the url
				String[] params = url.getQuery().split("&");
				for (int i = 0; i < params.length; i++) {
					if (params[i].contains("FolderId")) {
						// Takes the text after the first "=", so a value with no "=" throws and
						// the method returns null.
						fId = Long.parseLong(params[i].split("=")[1]);
						break;
					}
				}
				t_realFolderIds = new long[fileSizes.length];
				for (int i = 0; i < t_realFolderIds.length; i++) {
					t_realFolderIds[i] = fId;
				}
			}
			else {
				URLConnection con = url.openConnection();
				con.setAllowUserInteraction(false);
				con.setDoOutput(true);
				con.setDoInput(true);

				writeInfoForUploadInConnectionWithReplica(con,
						cacheDescriptor.getMasterUrl(), fileSizes,
						streamIds, fileNames);

				netAccess = NetAccess.getNetAccess();

				if (con instanceof HttpURLConnection)
				{
					respCode = netAccess.getResponseCode((HttpURLConnection)con);
					if (respCode != HttpURLConnection.HTTP_OK)
					{
						throw new WTException("Http Request failed: " + theURL +
								";\nResponse code is " + respCode);  
					}
				}

				PP("checkUploadToCache_Client 11 respCode=" + respCode);

				t_realFolderIds =
					readUploadResultFromConnectionWithReplica(con);

				is = netAccess.getInputStream(con);
				is.close();
			}
			// The folder id count must match the stream ids, since results are indexed by stream.
			// fileSizes and contentIdentities must be at least that long too.
			LogHelper.assertTrue(t_realFolderIds.length == streamIds.length);
			PP("checkUploadToCache_Client 12 realFolderIds.length=" + t_realFolderIds.length);

			// build one descriptor per stream with the folder id found above
			CachedContentDescriptor[] results = new CachedContentDescriptor[streamIds.length];
			for (int i=0; i < streamIds.length; i++)
			{
				results[i] = new CachedContentDescriptor();
				results[i].setFolderId(t_realFolderIds[i]);
				results[i].setStreamId(streamIds[i]);
				results[i].setFileSize(fileSizes[i]);
				results[i].setContentIdentity(contentIdentities[i]);
				PP("checkUploadToCache_Client 14" +
						" res: i=" + i +
						", folderId=" + results[i].getFolderId() +
						", streamId=" + results[i].getStreamId() +
						", size=" + results[i].getFileSize());
			}

			return results;
		}
		catch (Exception e)
		{
			LogHelper.devExc(e, "checkUploadToCache_Client: theURL=" + theURL + '.');
		}
		return null;
	}

}
