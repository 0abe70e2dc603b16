// Stand-in for the fire-model loader (pyroloader, the maker's own library): reads the namelist groups of an FDS input file.
package pyroloader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One namelist group of an FDS input file, "&NAME KEY=value, KEY=v1,v2 ... /", which may span
 * lines. Text outside groups is comment. Keys are upper case without array indices (RGB(1:3) is
 * RGB); values are kept as written, strings without their quotes, "n*value" repeated n times.
 */
class FdsNamelist
{
	final String d_name;
	final int d_line;
	private final Map<String, List<String>> d_params = new LinkedHashMap<String, List<String>>();

	private FdsNamelist(String name, int line)
	{
		d_name = name;
		d_line = line;
	}

	/** All groups of the text, in order. A group that starts a line with '&' runs to its '/'. */
	static List<FdsNamelist> parse(String text) throws java.io.IOException
	{
		List<FdsNamelist> out = new ArrayList<FdsNamelist>();
		int n = text.length();
		int line = 1;
		boolean lineStart = true;
		int i = 0;
		while (i < n) {
			char c = text.charAt(i);
			if (c == '\n') {
				++line;
				lineStart = true;
				++i;
				continue;
			}
			if (Character.isWhitespace(c)) {
				++i;
				continue;
			}
			if (c == '&' && lineStart) {
				int start = line;
				int j = i + 1;
				while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'))
					++j;
				FdsNamelist nl = new FdsNamelist(text.substring(i + 1, j).toUpperCase(Locale.ROOT), start);
				// the body runs to the first '/' outside quotes
				StringBuilder body = new StringBuilder();
				char quote = 0;
				boolean closed = false;
				for (; j < n; ++j) {
					char b = text.charAt(j);
					if (b == '\n')
						++line;
					if (quote != 0) {
						if (b == quote)
							quote = 0;
					} else if (b == '\'' || b == '"') {
						quote = b;
					} else if (b == '/') {
						closed = true;
						break;
					}
					body.append(b);
				}
				if (!closed)
					throw new java.io.IOException("Namelist &" + nl.d_name + " starting at line " + start + " has no closing '/'.");
				nl.parseBody(body.toString());
				out.add(nl);
				// another group may follow on the same line
				i = j + 1;
				lineStart = true;
				continue;
			}
			// comment text: skip the rest of the line
			while (i < n && text.charAt(i) != '\n')
				++i;
		}
		return out;
	}

	private void parseBody(String body) throws java.io.IOException
	{
		// tokens: words, quoted strings (kept with a leading quote mark) and '='
		List<String> tokens = new ArrayList<String>();
		int n = body.length();
		int i = 0;
		while (i < n) {
			char c = body.charAt(i);
			if (Character.isWhitespace(c) || c == ',') {
				++i;
			} else if (c == '=') {
				tokens.add("=");
				++i;
			} else if (c == '\'' || c == '"') {
				int j = body.indexOf(c, i + 1);
				if (j < 0)
					throw new java.io.IOException("Unclosed string in &" + d_name + " at line " + d_line + ".");
				tokens.add("'" + body.substring(i + 1, j));
				i = j + 1;
			} else {
				int j = i;
				int depth = 0;
				while (j < n) {
					char d = body.charAt(j);
					if (d == '(')
						++depth;
					else if (d == ')')
						--depth;
					else if (depth == 0 && (Character.isWhitespace(d) || d == ',' || d == '=' || d == '\'' || d == '"'))
						break;
					++j;
				}
				tokens.add(body.substring(i, j));
				i = j;
			}
		}
		List<String> current = null;
		int repeat = 1;
		for (int k = 0; k < tokens.size(); ++k) {
			String t = tokens.get(k);
			if (k + 1 < tokens.size() && tokens.get(k + 1).equals("=") && !t.startsWith("'")) {
				String key = t.toUpperCase(Locale.ROOT);
				int paren = key.indexOf('(');
				if (paren >= 0)
					key = key.substring(0, paren);
				current = new ArrayList<String>();
				d_params.put(key, current);
				++k;
				continue;
			}
			if (current == null || t.equals("="))
				continue;
			if (!t.startsWith("'") && t.contains("*")) {
				int star = t.indexOf('*');
				try {
					repeat = Integer.parseInt(t.substring(0, star).trim());
				} catch (NumberFormatException e) {
					repeat = 1;
				}
				t = t.substring(star + 1);
				if (t.isEmpty())
					continue;
			}
			String v = t.startsWith("'") ? t.substring(1) : t;
			for (int r = 0; r < repeat; ++r)
				current.add(v);
			repeat = 1;
		}
	}

	boolean has(String key)
	{
		return d_params.containsKey(key);
	}

	String getString(String key)
	{
		List<String> v = d_params.get(key);
		return (v == null || v.isEmpty()) ? null : v.get(0);
	}

	List<String> getStrings(String key)
	{
		List<String> v = d_params.get(key);
		return v == null ? new ArrayList<String>() : v;
	}

	/** The numbers of a key, or null when it is missing; Fortran exponents (1.0D0) are read. */
	double[] getDoubles(String key) throws java.io.IOException
	{
		List<String> v = d_params.get(key);
		if (v == null)
			return null;
		double[] d = new double[v.size()];
		for (int i = 0; i < d.length; ++i) {
			try {
				d[i] = Double.parseDouble(v.get(i).trim().replace('D', 'E').replace('d', 'e'));
			} catch (NumberFormatException e) {
				throw new java.io.IOException("&" + d_name + " at line " + d_line + ": " + key + " has the value '" + v.get(i) + "', which is not a number.");
			}
		}
		return d;
	}

	Double getDouble(String key) throws java.io.IOException
	{
		double[] d = getDoubles(key);
		return (d == null || d.length == 0) ? null : d[0];
	}

	/** A logical: .TRUE., T, .FALSE. or F; def when missing. */
	boolean getBool(String key, boolean def)
	{
		String v = getString(key);
		if (v == null)
			return def;
		v = v.trim().toUpperCase(Locale.ROOT);
		if (v.startsWith("."))
			v = v.substring(1);
		return v.startsWith("T");
	}
}
