package melvotra.license3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.reprisesoftware.rlm.RlmException;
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
		assertFalse(lm.startLM("some@host"));
		assertEquals(RlmHandle.NOT_AVAILABLE, lm.getLastError());
		assertEquals(RlmHandle.NOT_AVAILABLE, lm.getDescription());
		assertFalse(lm.isAuthorized());
		assertFalse(lm.isRoaming());
		assertFalse(lm.inQueue());
		assertEquals("", lm.getLicenseLocation());
		lm.closeLM();
	}

	@Test
	public void nullLocationIsRefusedToo()
	{
		LicenseManager lm = new LicenseManager("product", "licence", "1.0");
		assertFalse(lm.startLM(null));
		assertTrue(lm.getLastError().length() > 0);
	}

	@Test
	public void handleNeverOpens()
	{
		for (String loc : new String[] { "", ".", "5053@localhost", "/tmp/any.lic" }) {
			try {
				new RlmHandle(loc, ".", "licence");
				fail("the stand-in opened a handle for " + loc);
			} catch (RlmException e) {
				assertEquals(RlmHandle.NOT_AVAILABLE, e.getMessage());
			}
		}
	}
}
