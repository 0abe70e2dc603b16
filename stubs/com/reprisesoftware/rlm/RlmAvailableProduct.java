// Stand-in for the RLM licence client library (com.reprisesoftware.rlm): it ALWAYS refuses.
package com.reprisesoftware.rlm;

/**
 * One product offered by a licence server: how many seats it has and how many are taken. The
 * stand-in never reaches a server, so none is ever handed out.
 */
public class RlmAvailableProduct
{
	private final int d_count;
	private final int d_inUse;

	RlmAvailableProduct(int count, int inUse)
	{
		d_count = count;
		d_inUse = inUse;
	}

	public int getCount()
	{
		return d_count;
	}

	public int getCurrentInUse()
	{
		return d_inUse;
	}
}
