/*
 * Mutable min/max pair that SegmentRanges passes between its helpers.
 */
package app.obneza;

class Range {
	public int min;
	public int max;
}
