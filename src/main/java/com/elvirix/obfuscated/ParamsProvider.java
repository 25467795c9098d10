package com.elvirix.obfuscated;

/**
 * Supplies a primary and a secondary PositionSource.
 */
public interface ParamsProvider {
	
	PositionSource getPrimary();
	
	PositionSource getSecondary();
	
}
