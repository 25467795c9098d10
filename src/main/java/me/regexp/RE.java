package me.regexp;

import java.util.regex.Pattern;

/**
 * A regular expression; {@link #match(String)} looks for it anywhere in the text.
 */
public class RE {

	private final Pattern pattern;

	public RE(String expression) {
		pattern = Pattern.compile(expression);
	}

	public boolean match(String text) {
		return pattern.matcher(text).find();
	}
}
