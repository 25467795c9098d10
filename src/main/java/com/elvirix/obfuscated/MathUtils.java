package com.elvirix.obfuscated;

/**
 * Contains some mathematical functions.
 */

public final class MathUtils {


	/**
	 * Compute arc-cosine. See math lib for details of implementation.
	 *
	 * @param x
	 *            -1.0 &lt;= x &lt;= 1.0
	 * @return arc cosine of x, between 0 and Pi
	 */
	public static double acos(double x) {
		if (Double.isNaN(x) || Math.abs(x) > 1.0) {
			return Double.NaN;
		}
		// Example: x = 0 gives atan2(1, 0) = Pi/2; x = 1 gives atan2(0, 1) = 0.
		return atan2(Math.sqrt(1.0 - x * x), x);
	}

	/**
	 * Compute arc-tangent. See math lib for details of implementation.
	 *
	 * @param x
	 *            any double value
	 * @return arg tangent of &lt;code&gt;x&lt;/code&gt;, between -Pi/2 and
	 *         Pi/2
	 */
	public static double atan(double x) {
		double z;

		if (Double.isNaN(x)) {
			// NaN stays NaN; zero is returned as is, keeping the sign of -0.0.
			x = Double.NaN;
		} else if (x != 0.0) {
			final double one = 1.0;
			final double sqrt3 = 1.732050807569e0;
			boolean neg = (x < 0.0);
			int top = 0;

			if (neg) {
				x = -x;
			}
			boolean big = (x > 1.0);
			// For x > 1 uses atan(x) = Pi/2 - atan(1/x), undone at the end.
			if (big) {
				x = one / x;
			}
			// Each step maps tan(t) to tan(t - Pi/6) until x <= Pi/12; top counts steps, added
			// back below. Example: x = 1 gives 0.268, then -0.268, so top = 2 and Pi/4 = -Pi/12 +
			// 2*Pi/6.
			for (z = 0.0; x > Math.PI / 12.0; x = (x * sqrt3 - one)
					* (one / (x + sqrt3))) {
				top++;
			}

			z = x * x;
			// Rational approximation valid only on the reduced range.
			z = x * (0.55913709 / (1.4087812 + z) + 0.60310579 - z * 0.05160454);

			while ((top--) > 0) {
				z = z + Math.PI / 6.0;
			}
			if (big) {
				z = Math.PI / 2.0 - z;
			}
			x = (neg) ? -z : z;
		}
		return x;
	}

	/**
	 * Compute two-arguments arc-tangent. See math lib for details of
	 * implementation.
	 *
	 * @param y
	 *            first part of arc tangent; any double
	 * @param x
	 *            second part of arc tangent; any double
	 * @return arctan(y,x), between -PI and Pi
	 */
	public static double atan2(double y, double x) {
		double z;

		if (Double.isNaN(y) || Double.isNaN(x)) {
			return Double.NaN;
		}

		if (Double.isInfinite(y)) {
			if (y > 0.0) {
				if (Double.isInfinite(x)) {
					if (x > 0.0) {
						return Math.PI / 4.0;
					} else {
						return 3.0 * Math.PI / 4.0;
					}
				} else {
					if (x != 0.0) {
						return Math.PI / 2.0;
					}
				}
			} else {
				if (Double.isInfinite(x)) {
					if (x > 0.0) {
						return -Math.PI / 4.0;
					} else {
						return -3.0 * Math.PI / 4.0;
					}
				} else {
					if (x != 0.0) {
						return -Math.PI / 2.0;
					}
				}
			}
		} else {
			if (y == 0.0) {
				if (x > 0.0) {
					return y;
				} else if (x < 0.0) {
					return Math.PI;
				}
			} else {
				if (Double.isInfinite(x)) {
					if (x > 0.0) {
						if (y > 0.0) {
							return 0.0;
						} else if (y < 0.0) {
							return -0.0;
						}
					} else {
						if (y > 0.0) {
							return Math.PI;
						} else if (y < 0) {
							return -Math.PI;
						}
					}
				} else {
					if (x == 0.0) {
						if (y > 0.0) {
							return Math.PI / 2.0;
						} else if (y < 0.0) {
							return -Math.PI / 2.0;
						}
					}
				}
			}
		}

		// Divides the smaller magnitude by the larger so atan sees an argument in [-1, 1].
		if (Math.abs(x) > Math.abs(y)) {
			z = atan(y / x);
		} else {
			z = atan(x / y);
			if (z < 0.0) {
				z = -Math.PI / 2.0 - z;
			} else {
				z = Math.PI / 2.0 - z;
			}
		}
		// Moves the result into the left half-plane, giving (-Pi, Pi].
		if (x < 0.0) {
			if (y < 0.0) {
				z -= Math.PI;
			} else {
				z += Math.PI;
			}
		}
		return z;
	}

	/**
	 * Return the closest long value to &lt;code&gt;d&lt;/code&gt;.
	 *
	 * @param d
	 *            number to round
	 * @return rounded value
	 */
	public static long round(double d) {
		// Halves round up: 2.5 gives 3, -2.5 gives floor(-2.0) = -2.
		return (long) Math.floor(d + 0.5);
	}


	/**
	 * Returns <i>e</i> raised to the power of a <code>double</code> value,
	 * computed with a Taylor series.
	 *
	 * @param a a double value
	 * @return the value e^a
	 */
	public static double exp(double a) {
		// Fast-tracking the simplest cases
		if (a == 0.0) {
			return 1.0;
		}
		// A negative argument uses e^-a = 1/e^a so all series terms stay positive.
		boolean neg = a < 0.0;
		if (neg) {
			a = -a;
		}
		double tn = a / (1);
		double sum = 1.0;
		long i = 2;
		// Adds terms a^1/1! through a^48/48!, 48 in all.
		while (i < 50) {
			// compute the Taylor series
			sum += tn;
			// compute the power for the series
			tn = (tn * a) / i;
			i += 1;
		}
		return neg ? (1.0 / sum) : sum;
	}


	/**
	 * Compute ln(x) for x in [0, 1]
	 *
	 * Use the Taylor series for log. Let z=(x-1)/(x+1)
	 *
	 * ln(x)=z+z^3/3+z^5/5+z^7/7+... converges fast in range [0, 1]; Let
	 * log(2)=0.6931471805599453
	 *
	 * @param x
	 *            double, range (0,1]
	 * @return logarithm of x
	 */
	private static double logSeries(double x) {
		if (!(x > 0.0)) {
			return Double.NaN;
		}
		int p = 0;
		// Doubles until x > 1, then halves back, leaving x in (0.5, 1] and p factors of 2.
		// Example: 0.3 gives x = 0.6, p = 1, and ln 0.3 = ln 0.6 - ln 2.
		while (x > 0.0 && x <= 1.0) {
			x *= 2.0;
			p += 1;
		}
		x = x / 2.0;
		p -= 1;

		double z = (x - 1) / (x + 1);
		double zz = z * z;
		double l = 0.0;
		long i = 1;
		// Odd i from 1 to 49, 25 terms.
		while (i < 50) {
			l += z / i;
			z *= zz;
			i += 2;
		}
		// The factor 2 turns the atanh series into ln x.
		double log = 2.0 * l;
		for (int j = 0; j < p; j++) {
			log -= 0.6931471805599453;
		}
		return log;
	}

	/**
	 * Returns the natural logarithm (base <i>e</i>) of a
	 * <code>double</code> value.
	 *
	 * Special cases: if the argument is NaN, negative or 0, then the result
	 * is NaN.
	 *
	 * @param a
	 *            points to log
	 * @return log(a)
	 */
	public static double log(double a) {
		if (a > 0.0) {
			if (a == 1.0) {
				return 0.0;
			} else if (a > 1.0) {
				// Uses ln a = -ln(1/a) so logSeries only sees (0, 1); a = +infinity gives 1/a = 0
				// and so NaN.
				return -logSeries(1.0 / a);
			} else {
				return logSeries(a);
			}
		} else {
			return Double.NaN;
		}

	}


}
