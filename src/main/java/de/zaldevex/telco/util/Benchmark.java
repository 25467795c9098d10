package de.zaldevex.telco.util;

/**
 * Measures the time since it was created or last started.
 */
class Benchmark {

	private long start;

	Benchmark() {
		start();
	}

	void start() {
		start = System.nanoTime();
	}

	public String toString() {
		return ((System.nanoTime() - start) / 1000000.0) + " ms";
	}
}
