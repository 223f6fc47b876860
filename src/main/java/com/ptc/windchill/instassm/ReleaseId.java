package com.ptc.windchill.instassm;

import java.io.Serializable;

public class ReleaseId implements Serializable
{
	static final long serialVersionUID = 1;

	private final String assemblyId;
	private final int major;
	private final int minor;
	private final int servicePack;
	private final int build;

	public ReleaseId(String assemblyId, int major, int minor, int servicePack, int build)
	{
		this.assemblyId = assemblyId;
		this.major = major;
		this.minor = minor;
		this.servicePack = servicePack;
		this.build = build;
	}

	public static ReleaseId createFrom(String assemblyId, String version) throws ReleaseIdException
	{
		String[] parts = version.trim().split("\\.");
		int[] numbers = new int[4];
		if (parts.length < 2 || parts.length > numbers.length)
		{
			throw new ReleaseIdException("Malformed release id \"" + version + "\" for assembly " + assemblyId);
		}
		try
		{
			for (int i = 0; i < parts.length; i++)
			{
				numbers[i] = Integer.parseInt(parts[i]);
			}
		}
		catch (NumberFormatException e)
		{
			throw new ReleaseIdException("Malformed release id \"" + version + "\" for assembly " + assemblyId);
		}
		return new ReleaseId(assemblyId, numbers[0], numbers[1], numbers[2], numbers[3]);
	}

	public static ReleaseId createFrom(String version) throws ReleaseIdException
	{
		return createFrom(null, version);
	}

	public String getAssemblyId()
	{
		return assemblyId;
	}

	public int getMajor()
	{
		return major;
	}

	public int getMinor()
	{
		return minor;
	}

	public int getServicePack()
	{
		return servicePack;
	}

	public int getBuild()
	{
		return build;
	}

	public String getReleaseIdComponent()
	{
		return major + "." + minor + "." + servicePack + "." + build;
	}

	public String getShortenedReleaseIdComponent()
	{
		StringBuilder component = new StringBuilder(major + "." + minor);
		int[] rest = { servicePack, build };
		int last = rest[1] != 0 ? 2 : rest[0] != 0 ? 1 : 0;
		for (int i = 0; i < last; i++)
		{
			component.append('.').append(rest[i]);
		}
		return component.toString();
	}

	public String getTwoPartVersionString()
	{
		return major + "." + minor;
	}

	@Override
	public String toString()
	{
		return assemblyId + " " + getReleaseIdComponent();
	}
}
