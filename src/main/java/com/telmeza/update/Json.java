/*
 * A small reader for the release feed's JSON: objects become LinkedHashMaps in field order, arrays
 * Lists, strings Strings, numbers Long or Double, and true, false and null themselves. Malformed
 * input fails with an IOException that says what was expected and where.
 */
package com.telmeza.update;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON by recursive descent over one string, with at as the single shared cursor. value()
 * skips white space and picks a reader by the first character. Each reader moves at past what it
 * consumed and calls value() again for nested members. Objects keep field order. Numbers without a
 * point or exponent become Long, and the rest become Double. Failures are IOExceptions that name
 * what was expected and the cursor position.
 */
public final class Json {
	private final String text;
	private int at;

	private Json(String text) {
		this.text = text;
	}

	/** The one value the text holds, with nothing but white space around it. */
	public static Object parse(String text) throws IOException {
		if (text == null) throw new IOException("No JSON to read");
		Json reader = new Json(text);
		Object value = reader.value();
		reader.space();
		// Trailing text such as the second value in "1 2" fails here instead of being dropped.
		if (reader.at < text.length()) throw reader.error("the end of the JSON");
		return value;
	}

	/** The value as an object, failing when it is anything else. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> object(Object value) throws IOException {
		if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
		throw new IOException("Expected a JSON object, got " + describe(value));
	}

	/** The value as an array, failing when it is anything else. */
	@SuppressWarnings("unchecked")
	public static List<Object> array(Object value) throws IOException {
		if (value instanceof List<?> list) return (List<Object>) list;
		throw new IOException("Expected a JSON array, got " + describe(value));
	}

	private static String describe(Object value) {
		return value == null ? "null" : value instanceof String ? "a string" : value instanceof List ? "an array" : value.getClass().getSimpleName();
	}

	private Object value() throws IOException {
		space();
		if (at >= text.length()) throw error("a value");
		char c = text.charAt(at);
		switch (c) {
			case '{':
				return object();
			case '[':
				return array();
			case '"':
				return string();
			case 't':
				return word("true", Boolean.TRUE);
			case 'f':
				return word("false", Boolean.FALSE);
			case 'n':
				return word("null", null);
			default:
				if (c == '-' || (c >= '0' && c <= '9')) return number();
				throw error("a value");
		}
	}

	private Map<String, Object> object() throws IOException {
		Map<String, Object> map = new LinkedHashMap<>();
		at++;
		space();
		// peek gives '\0' past the end, so a truncated object fails the field-name or brace check
		// instead of indexing out of range.
		if (peek() == '}') {
			at++;
			return map;
		}
		while (true) {
			space();
			if (peek() != '"') throw error("a field name");
			String name = string();
			space();
			expect(':');
			// A repeated field name keeps its last value, because put replaces the earlier one.
			map.put(name, value());
			space();
			// After a comma the loop requires a quote, so {"a":1,} fails with "a field name".
			if (peek() == ',') {
				at++;
			} else {
				expect('}');
				return map;
			}
		}
	}

	private List<Object> array() throws IOException {
		List<Object> list = new ArrayList<>();
		at++;
		space();
		if (peek() == ']') {
			at++;
			return list;
		}
		while (true) {
			// A trailing comma, as in [1,], fails because value() meets ']' and reports "a value".
			list.add(value());
			space();
			if (peek() == ',') {
				at++;
			} else {
				expect(']');
				return list;
			}
		}
	}

	private String string() throws IOException {
		StringBuilder out = new StringBuilder();
		at++;
		while (at < text.length()) {
			char c = text.charAt(at++);
			if (c == '"') return out.toString();
			if (c != '\\') {
				out.append(c);
				continue;
			}
			// A backslash as the final character leaves the loop and is reported as an
			// unterminated string.
			if (at >= text.length()) break;
			char escape = text.charAt(at++);
			switch (escape) {
				case '"', '\\', '/' -> out.append(escape);
				case 'b' -> out.append('\b');
				case 'f' -> out.append('\f');
				case 'n' -> out.append('\n');
				case 'r' -> out.append('\r');
				case 't' -> out.append('\t');
				case 'u' -> {
					if (at + 4 > text.length()) throw error("four hex digits");
					try {
						out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
					} catch (NumberFormatException e) {
						throw error("four hex digits");
					}
					at += 4;
				}
				default -> throw error("a valid escape");
			}
		}
		throw error("the end of a string");
	}

	private Object number() throws IOException {
		int start = at;
		if (peek() == '-') at++;
		while (at < text.length() && "0123456789.eE+-".indexOf(text.charAt(at)) >= 0) at++;
		String digits = text.substring(start, at);
		try {
			// The scan takes any run of digits, signs, points and exponent letters. "42" becomes
			// Long and "4.2e1" becomes Double. "1-2", or a whole number too large for long, throws
			// here and is reported as "a number".
			if (digits.matches("-?\\d+")) return Long.parseLong(digits);
			return Double.parseDouble(digits);
		} catch (NumberFormatException e) {
			// Rewinds so that the error position is where the number began.
			at = start;
			throw error("a number");
		}
	}

	private Object word(String word, Object value) throws IOException {
		// Only the word itself is checked, so "trueish" passes here and then fails on the letters
		// that follow.
		if (!text.startsWith(word, at)) throw error("a value");
		at += word.length();
		return value;
	}

	private void expect(char c) throws IOException {
		if (peek() != c) throw error("'" + c + "'");
		at++;
	}

	private char peek() {
		return at < text.length() ? text.charAt(at) : '\0';
	}

	private void space() {
		while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
	}

	private IOException error(String expected) {
		return new IOException("Malformed JSON from the update service: expected " + expected + " at character " + at);
	}
}
