package app;

import java.util.Vector;

/**
 * One name/value pair read from the config resource; the value is a comma-separated list.
 */
public final class Property {
	private String name;
	private String value;

	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Splits the value at each comma; "9,a,b" gives {"9", "a", "b"}.
	 */
	public final String[] getValues() {
		// An empty value gives one empty string, and "a," gives {"a", ""}. Parts are not trimmed.
		Vector parts = new Vector();
		int start = 0;
		int comma;
		while ((comma = value.indexOf(',', start)) >= 0) {
			parts.addElement(value.substring(start, comma));
			start = comma + 1;
		}
		parts.addElement(value.substring(start));
		String[] values = new String[parts.size()];
		parts.copyInto(values);
		return values;
	}
}
