// Stand-in for the RLM licence client library (com.reprisesoftware.rlm): it ALWAYS refuses.
package com.reprisesoftware.rlm;

import java.util.Vector;

/**
 * A connection to the licence server or licence files. The stand-in has no licence client, so its
 * constructor always throws and no handle is ever opened; nothing makes it accept.
 */
public class RlmHandle
{
	/** The message every attempt to open a handle fails with. */
	public static final String NOT_AVAILABLE =
		"Not licensed: this build has no licence client (stand-in for RLM), no licence can be checked out.";

	/**
	 * Always throws: the stand-in cannot open a licence handle.
	 */
	public RlmHandle(String licenseLoc, String appPath, String license) throws RlmException
	{
		throw new RlmException(NOT_AVAILABLE);
	}

	/** Unreachable, no handle is ever made. */
	public String getHostID(int type)
	{
		throw new IllegalStateException(NOT_AVAILABLE);
	}

	/** Unreachable, no handle is ever made. */
	public String[] getAllHostIDs(int type)
	{
		throw new IllegalStateException(NOT_AVAILABLE);
	}

	/** Unreachable, no handle is ever made. */
	public Vector getAvailableProducts(String product, String version)
	{
		throw new IllegalStateException(NOT_AVAILABLE);
	}

	/** Unreachable, no handle is ever made. */
	public void close()
	{
		throw new IllegalStateException(NOT_AVAILABLE);
	}
}
