// Stand-in for the RLM licence client library (com.reprisesoftware.rlm): it ALWAYS refuses.
package com.reprisesoftware.rlm;

/**
 * A checked-out licence. The stand-in never opens a handle, so it never checks a licence out:
 * its constructor always throws.
 */
public class RlmLicense
{
	/**
	 * Always throws: no licence can be checked out without a licence client.
	 */
	public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException
	{
		throw new RlmException(RlmHandle.NOT_AVAILABLE);
	}

	/** Unreachable, no licence is ever checked out. */
	public String getVersion()
	{
		throw new IllegalStateException(RlmHandle.NOT_AVAILABLE);
	}

	/** Unreachable, no licence is ever checked out. */
	public String getServer()
	{
		throw new IllegalStateException(RlmHandle.NOT_AVAILABLE);
	}

	/** Unreachable, no licence is ever checked out. */
	public String getHostID()
	{
		throw new IllegalStateException(RlmHandle.NOT_AVAILABLE);
	}

	/** Unreachable, no licence is ever checked out. */
	public int getShare()
	{
		throw new IllegalStateException(RlmHandle.NOT_AVAILABLE);
	}

	/** Unreachable, no licence is ever checked out. */
	public String getIssuer()
	{
		throw new IllegalStateException(RlmHandle.NOT_AVAILABLE);
	}

	/** Unreachable, no licence is ever checked out. */
	public int getAttrHealth() throws RlmException
	{
		throw new RlmException(RlmHandle.NOT_AVAILABLE);
	}

	/** Unreachable, no licence is ever checked out. */
	public String getLFPath()
	{
		throw new IllegalStateException(RlmHandle.NOT_AVAILABLE);
	}

	/** Never good: the stand-in holds no licence. */
	public boolean goodOnce()
	{
		return false;
	}

	/** Unreachable, no licence is ever checked out. */
	public boolean isRoaming()
	{
		throw new IllegalStateException(RlmHandle.NOT_AVAILABLE);
	}

	/** Unreachable, no licence is ever checked out. */
	public int status() throws RlmException
	{
		throw new RlmException(RlmHandle.NOT_AVAILABLE);
	}

	/** Unreachable, no licence is ever checked out. */
	public int daysToExpiration()
	{
		throw new IllegalStateException(RlmHandle.NOT_AVAILABLE);
	}

	/** Unreachable, no licence is ever checked out. */
	public void checkin()
	{
		throw new IllegalStateException(RlmHandle.NOT_AVAILABLE);
	}
}
