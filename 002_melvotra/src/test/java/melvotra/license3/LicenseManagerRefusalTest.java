package melvotra.license3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.reprisesoftware.rlm.RlmHandle;

/**
 * With the refusing licence stand-in, no licence is ever checked out: startLM fails and keeps the
 * stand-in's message.
 */
public class LicenseManagerRefusalTest
{
	@Test
	public void startLMRefusesWithTheStandInMessage()
	{
		LicenseManager lm = new LicenseManager("product", "licence", "1.0");
		// startLM returns false, and every later query reports no licence, with an empty location.
		assertFalse(lm.startLM("some@host"));
		assertEquals(RlmHandle.NOT_AVAILABLE, lm.getLastError());
		assertEquals(RlmHandle.NOT_AVAILABLE, lm.getDescription());
		assertFalse(lm.isAuthorized());
		assertFalse(lm.isRoaming());
		assertFalse(lm.inQueue());
		assertEquals("", lm.getLicenseLocation());
		// closeLM must still work after a failed start.
		lm.closeLM();
	}
}
