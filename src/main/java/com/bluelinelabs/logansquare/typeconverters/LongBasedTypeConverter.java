/*
 * Base for converters that store a value as a JSON long: subclasses supply convertToLong and
 * getFromLong, and this class reads and writes the number. parse turns numeric tokens, numeric
 * text and one other token case into a long, falls back to 0 for anything it cannot read, and
 * hands the result to getFromLong.
 */
package com.bluelinelabs.logansquare.typeconverters;

import java.io.IOException;

import radio.j4.f;
import radio.j4.j;
import radio.j4.m;
import radio.k4.b;
import radio.n4.h;

abstract public class LongBasedTypeConverter<T> implements TypeConverter<T> {

	@Override
	public T parse(j jsonParser) throws IOException {
		// Starts at 0, so a null token, a "null" or empty string, or unparseable text all reach
		// getFromLong(0).
		long val = 0;

		b jfr = (b) jsonParser;
		m token = jfr.c_2; // current token
		if (token == m.VALUE_NUMBER_INT || token == m.VALUE_NUMBER_FLOAT) {
			val = jfr.g();
		} else if (token != null) {
			switch (token.e) {
			case 6:
				// text value: parsed as a whole number, or as a decimal when it has other characters
				String presentValue = jfr.h();
				if (!"null".equals(presentValue) && presentValue != null) {
					String str = presentValue.trim();
					int length = str.length();
					if (length != 0) {
						int i = 0;
						char sign = str.charAt(0);
						// A leading '+' is dropped and a leading '-' is skipped by the loop, so
						// only the rest must be digits; "+" alone leaves an empty string and "-"
						// alone stays digits-only, and both then fail Long.parseLong and give 0.
						if (sign == '+') {
							str = str.substring(1);
							length = str.length();
						} else if (sign == '-') {
							i = 1;
						}
						boolean digitsOnly = true;
						for (; i < length; i++) {
							char ch = str.charAt(i);
							if (ch > '9' || ch < '0') {
								digitsOnly = false;
								break;
							}
						}
						try {
							// Digits that overflow a long, such as twenty nines, throw
							// NumberFormatException here and give 0; text with any other
							// character, such as "12.5", goes to h.d instead and its result is
							// cast to long.
							val = digitsOnly ? Long.parseLong(str) : (long) h.d(str, true);
						} catch (NumberFormatException e) {
							// unparseable text stays 0
						}
					}
				}
				break;
			case 9 /** ID_TRUE */:
				val = 1; // true
				break;
			default:
				val = 0;
			}
		}

		return getFromLong(val);
	}

	@Override
	public void serialize(T object, String fieldName, boolean writeFieldNameForObject, f jfr) throws IOException {
		// With a field name, f gets the name before k gets the value; without one, only the bare
		// value goes through k.
		if (fieldName != null) {
			long val = convertToLong(object);
			jfr.f(fieldName);
			jfr.k(val);
		} else {
			jfr.k(convertToLong(object));
		}
	}

	abstract public long convertToLong(T object);
	abstract public T getFromLong(long value);
}
