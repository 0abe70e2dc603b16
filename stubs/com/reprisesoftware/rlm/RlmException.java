// Stand-in for the RLM licence client library (com.reprisesoftware.rlm), which cannot be had here.
package com.reprisesoftware.rlm;

/**
 * An error reported by the licence client. The stand-in raises it for every handle it is asked to
 * open.
 */
public class RlmException extends Exception
{
	public RlmException(String message)
	{
		super(message);
	}
}
