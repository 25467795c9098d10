package de.zaldevex.telco.util;

import java.util.Random;
import java.util.Vector;

/**
 * Ein paar Sortieralgorithmen fuer allgemeine Objekte. Als Vergleichsmetrik
 * bedarf es einen entsprechend implementierten CompareCallback, welcher zwei
 * Werte vergleichen kann.
 */
public class Sort implements NoObfuscate {

	/**
	 * Sort this array of objects through comparator
	 * 
	 * @param array
	 *            array to sort
	 * @param comparator
	 *            comparator used for comparing elements
	 */
	public static void quicksort(final Object[] array, CompareCallback comparator) {
		// Ranges of up to 8 elements (right - left <= 7) are finished by insertion sort instead of
		// being partitioned further.
		final int smallSortRange = 7;
		int left = 0;
		int right = array.length - 1;
		int left2, right2;
		int p1 = -1;
		Object jAverage;
		Object temp;
		// The smaller part is always sorted next and the larger one pushed, so at most about
		// log2(n) ranges are pending and 64 pairs suffice for any array length.
		int stack[] = new int[128]; // explicit stack of pending (left, right) ranges
		int center;
		int i, j;
		for (;;) {
			// This also covers empty and one-element input: right is -1 or 0, the loop body is
			// skipped, and with an empty stack the method returns.
			if (right - left <= smallSortRange) {
				for (j = left + 1; j <= right; j++) {
					temp = array[j];
					i = j - 1;
					while (i >= left && comparator.compare(array[i], temp) > 0) {
						array[i + 1] = array[i];
						--i;
					}
					array[i + 1] = temp;
				}
				if (p1 == -1) // inserting all ready?
					break;
				right = stack[p1--];
				left = stack[p1--];
			} // small range
			else {
				// Median of three: the middle element moves to left + 1, then left, left + 1 and
				// right are put in order.
				center = (left + right) >> 1;
				j = left + 1;
				temp = array[j];
				array[j] = array[center];
				array[center] = temp;

				if (comparator.compare(array[left], array[right]) > 0) {
					temp = array[left];
					array[left] = array[right];
					array[right] = temp;
				}

				if (comparator.compare(array[j], array[right]) > 0) {
					temp = array[j];
					array[j] = array[right];
					array[right] = temp;
				}

				if (comparator.compare(array[left], array[j]) > 0) {
					temp = array[left];
					array[left] = array[j];
					array[j] = temp;
				}

				// Now array[left] <= pivot <= array[right], so the two scans below stop at these
				// ends without index checks; without the ordering steps they could run off the
				// range.
				left2 = j;
				right2 = right;
				jAverage = array[j];

				for (;;) {
					do {
						++left2;
					}
					while (comparator.compare(array[left2], jAverage) < 0);
					do {
						--right2;
					}
					while (comparator.compare(array[right2], jAverage) > 0);

					if (right2 < left2)
						break;

					temp = array[left2];
					array[left2] = array[right2];
					array[right2] = temp;

				}

				// The pivot moves from left + 1 to its final slot right2, and the element found
				// there takes the pivot's old place.
				array[left + 1] = array[right2];
				array[right2] = jAverage;

				// The left part is left..right2 - 1 and the right part is left2..right; the larger
				// one is pushed and the loop goes on with the smaller.
				if (right - left2 + 1 >= right2 - left) {
					stack[++p1] = left2;
					stack[++p1] = right;
					right = right2 - 1;
				} // larger
				else {
					stack[++p1] = left;
					stack[++p1] = right2 - 1;
					left = left2;
				} // larger
			} // partitioning
		} // infinite loop
	}

	/**
	 * Sort this array of objects through comparator
	 * 
	 * @param array
	 *            array to sort
	 * @param comparator
	 *            comparator used for comparing elements
	 */
	public static void quicksort(final Vector array, CompareCallback comparator) {
		final int smallSortRange = 7;
		int left = 0;
		// These are the same steps as the array version, but every access is a synchronized Vector
		// call, which quicksortCopy avoids by sorting a plain array.
		int right = array.size() - 1;
		int left2, right2;
		int p1 = -1;
		Object jAverage;
		Object temp;
		int stack[] = new int[128]; // explicit stack of pending (left, right) ranges
		int center;
		int i, j;
		for (;;) {
			if (right - left <= smallSortRange) {
				for (j = left + 1; j <= right; j++) {
					temp = array.elementAt(j);
					i = j - 1;
					while (i >= left
							&& comparator.compare(array.elementAt(i), temp) > 0) {
						array.setElementAt(array.elementAt(i), i + 1);
						--i;
					}
					array.setElementAt(temp, i + 1);
				}
				if (p1 == -1) // inserting all ready?
					break;
				right = stack[p1--];
				left = stack[p1--];
			} // small range
			else {
				center = (left + right) >> 1;
				j = left + 1;
				temp = array.elementAt(j);
				array.setElementAt(array.elementAt(center), j);
				array.setElementAt(temp, center);

				if (comparator.compare(array.elementAt(left), array
						.elementAt(right)) > 0) {
					temp = array.elementAt(left);
					array.setElementAt(array.elementAt(right), left);
					array.setElementAt(temp, right);
				}

				if (comparator.compare(array.elementAt(j), array.elementAt(right)) > 0) {
					temp = array.elementAt(j);
					array.setElementAt(array.elementAt(right), j);
					array.setElementAt(temp, right);
				}

				if (comparator.compare(array.elementAt(left), array.elementAt(j)) > 0) {
					temp = array.elementAt(left);
					array.setElementAt(array.elementAt(j), left);
					array.setElementAt(temp, j);
				}

				left2 = j;
				right2 = right;
				jAverage = array.elementAt(j);

				for (;;) {
					do {
						++left2;
					}
					while (comparator.compare(array.elementAt(left2), jAverage) < 0);
					do {
						--right2;
					}
					while (comparator.compare(array.elementAt(right2), jAverage) > 0);
					if (right2 < left2)
						break;
					temp = array.elementAt(left2);
					array.setElementAt(array.elementAt(right2), left2);
					array.setElementAt(temp, right2);
				}

				array.setElementAt(array.elementAt(right2), left + 1);
				array.setElementAt(jAverage, right2);

				if (right - left2 + 1 >= right2 - left) {
					stack[++p1] = left2;
					stack[++p1] = right;
					right = right2 - 1;
				} // larger
				else {
					stack[++p1] = left;
					stack[++p1] = right2 - 1;
					left = left2;
				} // larger
			} // partitioning
		} // infinite loop
	}

	/**
	 * Kopiert den Vector in ein Array, sortiert dieses und schreibt das
	 * Ergebnis zurueck in den Vector.
	 * 
	 * @see #quicksort(Vector, CompareCallback)
	 */
	public static void quicksortCopy(Vector vector,
			CompareCallback comparator) {
		// Elements that compare equal may change their relative order, because the quicksort is
		// not stable.
		Object[] oa = new Object[vector.size()];
		vector.copyInto(oa);
		quicksort(oa, comparator);
		vector.removeAllElements();
		for (int i = 0; i < oa.length; i++) {
			vector.addElement(oa[i]);
		}
	}

	/**
	 * Sort this array of objects through comparator
	 * 
	 * @param array
	 *            array to sort
	 * @param comparator
	 *            comparator used for comparing elements
	 */
	public static void mergesort(Object[] array, CompareCallback comparator) {
		int size = array.length;
		Object[] otherArray = new Object[size];

		// loop until sorted
		for (;;) {

			// merge runs into the other array and back again; both passes
			// always run, so the result ends up in array
			boolean sortedFirst = mergeruns(array, otherArray, size, comparator);
			boolean sortedSecond = mergeruns(otherArray, array, size, comparator);
			if (sortedFirst || sortedSecond) // only a single run left?
				break; // yes, leave loop now
		}
	}

	/**
	 * Merges each ascending/descending run pair of array into otherArray.
	 * 
	 * @return true if the whole array was a single run
	 */
	private static boolean mergeruns(Object[] array, Object[] otherArray,
			int size, CompareCallback comparator) {
		int pt2;
		int pt1 = 0;
		int lastStart = 0;
		boolean first = true;
		// A run is an ascending stretch followed by a descending one, e.g. 1 3 5 4 2; equal
		// neighbours continue either stretch.
		while (pt1 < size) {
			pt2 = pt1;
			Object x = array[pt2++];
			while (pt2 < size && comparator.compare(x, array[pt2]) <= 0) {
				x = array[pt2++];
			}
			while (pt2 < size && comparator.compare(x, array[pt2]) >= 0) {
				x = array[pt2++];
			}
			// Runs are written alternately forwards and backwards, so two neighbouring outputs
			// form one ascending-then-descending run for the next pass.
			merge(array, otherArray, pt1, pt2 - 1, first, comparator);
			lastStart = pt1;
			pt1 = pt2;
			first = !first;
		}
		// This is true only when the first run reached the end. Empty input also gives true, so
		// mergesort stops at once.
		return lastStart == 0;
	}

	/**
	 * Merges the range pt1..pt2 from both ends into otherArray, writing
	 * forwards from pt1 or backwards from pt2 depending on direction.
	 */
	private static void merge(Object[] array, Object[] otherArray, int pt1,
			int pt2, boolean direction, CompareCallback comparator) {
		int ptin = direction ? 1 : -1;
		int ptout = direction ? pt1 : pt2;
		// The input must rise and then fall, so the smallest remaining element sits at one of the
		// two ends; 1 3 5 4 2 yields 1 2 3 4 5. Each step consumes one element.
		for (; pt1 <= pt2; ptout += ptin) {
			if (comparator.compare(array[pt1], array[pt2]) <= 0) {
				otherArray[ptout] = array[pt1++];
			} else {
				otherArray[ptout] = array[pt2--];
			}
		}
	}

	/**
	 * Mergesort for vectors
	 * 
	 * @param vector
	 * @param comparator
	 */
	public static void mergesortVector(final Vector vector,
			final CompareCallback comparator) {

		Object array[] = new Object[vector.size()];
		vector.copyInto(array);
		mergesort(array, comparator);
		vector.removeAllElements();
		for (int x = 0; x < array.length; x++) {
			vector.addElement(array[x]);
		}

	}

	/**
	 * Kleine Testfunktion
	 */
	public static void main(final String[] args) {

		final Integer[] a = new Integer[100];
		final Integer[] a2 = new Integer[100];
		final Vector v = new Vector(a.length);
		final Vector v2 = new Vector(a.length);

		System.out.println("Creating array and vector with " + a.length
				+ " random values ");

		// Fuelle Array mit random Integern
		Random rand = new Random();
		for (int i = 0; i < a.length; i++) {
			// Values are in 0..99. Each structure gets its own copies, so every sort starts from
			// the same unsorted data.
			a[i] = new Integer((int) (rand.nextDouble() * 100));
			a2[i] = new Integer(a[i].intValue());
			v.addElement(new Integer(a[i].intValue()));
			v2.addElement(new Integer(a[i].intValue()));
		}

		CompareCallback cc = new CompareCallback() {
			public int compare(Object a, Object b) {
				return (((Integer) a).intValue() > ((Integer) b).intValue()) ? 1
						: (((Integer) a).intValue() < ((Integer) b).intValue()) ? -1
								: 0;
			}
		};

		System.gc();

		final Benchmark b = new Benchmark();

		quicksort(a, cc);
		System.out.println("Array quicksort took: " + b);

		System.gc();
		b.start();
		quicksort(v, cc);
		System.out.println("Vector quicksort took: " + b);

		System.gc();
		b.start();
		quicksortCopy(v2, cc);
		System.out
				.println("Vector to array, sort and back to vector with quicksort took: "
						+ b);

		System.gc();
		b.start();
		mergesort(a2, cc);
		System.out.println("Arraymergesort took: " + b);
		System.gc();

		System.out.println("\nquicksort array sorted: ");
		for (int i = 0; i < a.length; i++) {
			System.out.print(a[i] + " ");
		}
		System.out.println("\nquicksort vector sorted: ");
		for (int i = 0; i < v.size(); i++) {
			System.out.print(v.elementAt(i) + " ");
		}

		System.out.println("\nquicksort vector2 sorted: ");
		for (int i = 0; i < v2.size(); i++) {
			System.out.print(v2.elementAt(i) + " ");
		}

		System.out.println("\nmergesort array2 sorted: ");
		for (int i = 0; i < a2.length; i++) {
			System.out.print(a2[i] + " ");
		}

		System.out.println("\nDone ;-)");
	}
}
