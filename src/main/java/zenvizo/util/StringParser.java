package zenvizo.util;

/**
 * A tokenizer over a text: white space, a set of delimiters or a single delimiter character.
 * nextToken returns null when no token is left, and remains gives what has not been read yet.
 */
public class StringParser {

	String text;
	String delimiters;
	int pos = 0;

	public StringParser(String text) {
		this(text, " \t\r\n\f");
	}

	public StringParser(String text, String delimiters) {
		this.text = text == null ? "" : text;
		this.delimiters = delimiters;
	}

	public StringParser(String text, char delimiter) {
		this(text, String.valueOf(delimiter));
	}

	private void skipDelimiters() {
		while( pos < text.length() && delimiters.indexOf(text.charAt(pos)) != -1 )
			pos++;
	}

	public boolean hasMoreTokens() {
		skipDelimiters();
		return pos < text.length();
	}

	public String nextToken() {
		if( !hasMoreTokens() )
			return null;
		int start = pos;
		while( pos < text.length() && delimiters.indexOf(text.charAt(pos)) == -1 )
			pos++;
		return text.substring(start, pos);
	}

	/**
	 * The rest of the text after the tokens read so far, without its leading delimiters.
	 */
	public String remains() {
		skipDelimiters();
		return text.substring(pos);
	}
}
