package melvotra.util;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import melvotra.Intl;

/**
 * Asks a licensing server over HTTPS for a license tied to a registration key, host id and MAC
 * address, and wraps the reply in a Response. A static block sets the default HTTPS socket factory
 * before getAuth can run. getAuth parses a 200 reply as XML, while any other status is stored as
 * the error code itself.
 */
public class OnlineLicenseReq {

	/**
	 * A Response from the licence server
	 *
	 */
	public static class Response {
		public int err;
		public String license;
		
		/**
		 * Only code 0 counts as success.
		 */
		public boolean isError() {
			if (err != 0) {
				return true;
			}
			return false;
		}
		
		/** @return License string or null if not available */
		public String getLicenseString() {
			return license;
		}
		
		/**
		 * @return - Error code converted to a string.
		 */
		public String getErrorString() {
			switch (err) {
				case -10:
					return String.format(Intl.__("[%d] Connection timed out"), err);
				case -1:
					// For code -1 the license field carries the message text shown after the code.
					return String.format("[%d] %s", err, license);
				case 0:
					return String.format(Intl.__("[%d] Success"), err);
				case 1:
					return String.format(Intl.__("[%d] Registration key not found."),
						err);
				case 10:
					return String.format(Intl.__("[%d] This key has been issued to another host."),
						err);
				case 11:
					return String.format(Intl.__("[%d] Database Error - Unable to add \"issued\" record."),
						err);
				case 12:
					return String.format(Intl.__("[%d] Floating license must be installed manually."),
						err);
				// Also covers the HTTP status codes that getAuth stores, e.g. 404 gives "[404]
				// Unknown Error".
				default:
					return String.format(Intl.__("[%d] Unknown Error"), err);
			}
		}
	}

	//- Install a default HTTPS socket factory using the platform's trusted certificates.
	static {
	    try {
	        SSLContext sc = SSLContext.getInstance("TLS");
	        sc.init(null, null, null);
	        SSLSocketFactory ssf = sc.getSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(ssf);
		}
	    catch (Throwable e) {
	    	// Prints every throwable in the cause chain; the default socket factory then stays
	    	// unchanged.
	    	Throwable t = e;
	    	while(t != null) {
	    		t.printStackTrace();
	    		t = t.getCause();
	    	}
	    }
	}
	
	/**
	 * Query the licence server.
	 * @param hostid - Unique system name
	 * @param eth0 - MAC address.
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static Response getAuth(String regKey, String hostid, String eth0) throws IOException, ParserConfigurationException, SAXException {
		String strUrl = String.format("https://licensing.example/auth.php?hostid=%s&key=%s&eth0=%s", hostid, regKey, eth0);
		URL url = new URL(strUrl);
		
		HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
		int httpCode = conn.getResponseCode();
		Response resp = new Response();
		
		if (httpCode == 200) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The parser rejects documents with a DOCTYPE and leaves entity references unexpanded.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmldoc = db.parse(conn.getInputStream());
						
			// Takes the first license element; its first attribute holds the numeric error code
			// and its trimmed text holds the license string.
			Node licNode = xmldoc.getElementsByTagName("license").item(0);			
			resp.err = Integer.parseInt(licNode.getAttributes().item(0).getTextContent());
			resp.license = licNode.getTextContent().trim();
		}
		else {
			resp.err = httpCode;
			resp.license = null;
		}
		return resp;
	}
}
