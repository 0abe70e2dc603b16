package melvotra.util;

/**
 * Wraps technologies specific to the Windows Platform.
 */
public class Win32Native {
	/** The current proxy config type is unknown. */
	public static final int PROXY_CONFIG_UNKNOWN = -1;
	/** There is no proxy for the current configuration. */
	public static final int PROXY_CONFIG_DIRECT = 0;
	/** The current proxy configuration is obtained from <code>ProxyConfig.proxy</code>. */
	public static final int PROXY_CONFIG_NAMED = 1;

	/**
	 * Contains the proxy configuration information.
	 */
	public static class ProxyConfig
	{
		/** Set to on of the <code>PROXY_CONFIG_*</code> constants. */
		public int type;
		/** Contains the proxy server name or IP or a set of protocol mappings. */
		public String proxy;
		
		/**
		 * Creates a new object instance where the <code>type</code> field is initially set to
		 * {@link Win32Native#PROXY_CONFIG_UNKNOWN} and the <code>proxy</code> field is initially empty
		 * (<code>""</code>). See field descriptions for more information.
		 */
		public ProxyConfig() {
			type = PROXY_CONFIG_UNKNOWN;
			proxy = "";
		}
	}

	public static native void allowSetForegroundWindow(int processId);

	/**
	 * Gets the current proxy configuration details from the native library. Note that this
	 * is a blocking operation.
	 * 
	 * Returns null if this functionality is unavailable.
	 * @return As described.
	 */
	public static ProxyConfig getProxyConfig() {
		try {
			return jniGetProxyConfig();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private static native ProxyConfig jniGetProxyConfig() ;

	/** Find index of string in array. */
	private static int findi(final String[] arr, final String target) {
		// Case-insensitive. Returns the first match, or -1 if there is none.
		for (int i = 0; i < arr.length; i++)
      if (arr[i].equalsIgnoreCase(target))
          return i;

		return -1;
	}


	/**
	 * Simple translation of the HTTP proxy server description in <code>cfg</code> to the
	 * JVM's proxy system properties.
	 * 
	 * @param cfg As returned from {@link #getProxyConfig()}.
	 */
	public static void setJVMDefaultProxyProps(final ProxyConfig cfg) {
		if (cfg.type == PROXY_CONFIG_UNKNOWN || cfg.type == PROXY_CONFIG_DIRECT) {
			// leave the JVM's existing proxy configuration untouched
			return;
		}

		// Splits on '=', ':' and ';'. "host:8080" gives [host, 8080]. "http=h1:80;https=h2:443"
		// gives [http, h1, 80, https, h2, 443].
		final String[] tokens = cfg.proxy.split("[=:;]");

		// A single token is a host only, so any existing proxyPort properties are left as they
		// were.
		if (tokens.length == 1) {
			System.setProperty("http.proxyHost", tokens[0]);
			System.setProperty("https.proxyHost", tokens[0]);
		} else if (tokens.length == 2) {
			System.setProperty("http.proxyHost", tokens[0]);
			System.setProperty("http.proxyPort", tokens[1]);
			System.setProperty("https.proxyHost", tokens[0]);
			System.setProperty("https.proxyPort", tokens[1]);
		} else {
			// In a protocol mapping, the token after a protocol name is its host and the next one
			// is its port.
			final int ixHttp = findi(tokens, "http");
			final int ixHttps = findi(tokens, "https");

			// HTTPS uses the HTTP proxy unless an HTTPS proxy is specified

			if (ixHttp != -1) {
				final String host = tokens[ixHttp + 1];
				// A missing port is set as an empty string rather than left unchanged.
				final String port = tokens.length > ixHttp + 2
					? tokens[ixHttp + 2] : "";
				System.setProperty("http.proxyHost", host);
				System.setProperty("http.proxyPort", port);
				System.setProperty("https.proxyHost", host);
				System.setProperty("https.proxyPort", port);
			}

			// Runs after the HTTP block, so an explicit HTTPS entry overrides the HTTPS values
			// copied from HTTP.
			if (ixHttps != -1) {
				final String host = tokens[ixHttps + 1];
				final String port = tokens.length > ixHttps + 2
					? tokens[ixHttps + 2] : "";
				System.setProperty("https.proxyHost", host);
				System.setProperty("https.proxyPort", port);
			}
		}
	}
}
