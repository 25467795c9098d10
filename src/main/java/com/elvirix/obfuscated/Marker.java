/*
 * Declares an interface with no methods or constants.
 */
package com.elvirix.obfuscated;

public interface Marker {
}
