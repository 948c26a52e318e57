/*
 * Splits a string at each occurrence of one character and keeps empty pieces: n separators give
 * n+1 items, so "a,,b" yields "a", "", "b".
 */
package app.net;

import java.util.Vector;

public class StringSplitter {

	public static String[] split(String s, char ch) {

		Vector container = new Vector();

		int start = 0;
		int offset = s.indexOf(ch);

		while(offset != -1) {

			container.addElement(s.substring(start, offset));
			start = offset + 1;
			offset = s.indexOf(ch, start);
		}

		// Adds the text after the last separator.
		container.addElement(s.substring(start));
		String[] items = new String[container.size()];

		for(int i = 0; i < container.size(); i++) {
			items[i] = (String) container.elementAt(i);
		}

		return items;
	}
}
