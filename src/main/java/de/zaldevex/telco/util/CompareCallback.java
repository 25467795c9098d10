package de.zaldevex.telco.util;

/**
 * Orders two objects for {@link Sort}: negative, zero or positive as a is before, equal to or
 * after b.
 */
public interface CompareCallback {
	int compare(Object a, Object b);
}
