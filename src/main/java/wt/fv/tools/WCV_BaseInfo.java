package wt.fv.tools;

import java.io.Serializable;

public abstract class WCV_BaseInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private WCV_Status status = null;
	private boolean checksumMismatch = false;
	private boolean contentMissing = false;
	private boolean docMissing = false;
	private boolean fileSizeCorrected = false;
	private boolean fileSizeMismatch = false;

	public abstract String getKey();

	public WCV_Status getStatus()
	{
		return status;
	}

	public void setStatus(WCV_Status status)
	{
		this.status = status;
	}

	public boolean isPendingRevault()
	{
		return status != null && status.isPendingRevault();
	}

	public boolean isPendingReplication()
	{
		return status != null && status.isPendingReplication();
	}

	public boolean isChecksumMismatch()
	{
		return checksumMismatch;
	}

	public void setChecksumMismatch(boolean checksumMismatch)
	{
		this.checksumMismatch = checksumMismatch;
	}

	public boolean isContentMissing()
	{
		return contentMissing;
	}

	public void setContentMissing(boolean contentMissing)
	{
		this.contentMissing = contentMissing;
	}

	public boolean isDocMissing()
	{
		return docMissing;
	}

	public void setDocMissing(boolean docMissing)
	{
		this.docMissing = docMissing;
	}

	public boolean isFileSizeCorrected()
	{
		return fileSizeCorrected;
	}

	public void setFileSizeCorrected(boolean fileSizeCorrected)
	{
		this.fileSizeCorrected = fileSizeCorrected;
	}

	public boolean isFileSizeMismatch()
	{
		return fileSizeMismatch;
	}

	public void setFileSizeMismatch(boolean fileSizeMismatch)
	{
		this.fileSizeMismatch = fileSizeMismatch;
	}

	/**
	 * The flags set on this info followed by those of its status, each ended by "|"; null when none
	 * is set.
	 */
	public String getStatusString()
	{
		StringBuilder sb = new StringBuilder();
		if(contentMissing)
			sb.append("Content missing|");
		if(docMissing)
			sb.append("Business object missing|");
		if(fileSizeMismatch)
			sb.append("File size mismatch|");
		if(fileSizeCorrected)
			sb.append("File size corrected|");
		if(checksumMismatch)
			sb.append("Checksum mismatch|");
		if(status != null)
			sb.append(status.toString());
		return sb.length() == 0 ? null : sb.toString();
	}
}
