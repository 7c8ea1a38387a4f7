/*
 * Works out the allowed minimum and maximum for one field of a response block, taken either from
 * the block itself or from the active device profile. The length checks also narrow that range
 * with an image definition's boundary, while the value getters use the range unnarrowed.
 */
package app.obneza;

import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import items.Boundary;
import items.ImageDefinition;
import profile.DeviceProfile;
import profile.ProfileEntry;
import response.DigipassResponse;

public abstract class SegmentRanges {
	private static Range getRange(OtpData response, int segmentIndex, int field) {
		int responseField = segmentIndex;
		DigipassResponse.ResponseBlock block = response.findBlock(responseField);
		Range range = new Range();

		// Long form reads per-field limits from the block; short form ignores them and uses the
		// profile.
		if (!response.isShortForm()) {
			range.min = block.getMinBytes()[field];
			range.max = block.getMaxBytes()[field];
		} else {
			DeviceProfile profile = CustomizationManager.getActiveCustomization().getProfile();
			int minValue = profile.getDefaultRange().getMin();
			int maxValue = profile.getDefaultRange().getMax();
			// A single-segment block with a one-value default range uses that value; otherwise the
			// profile entry at position field applies.
			if (block.getCount() == 1 && minValue == maxValue) {
				range.min = minValue;
				range.max = maxValue;
			} else {
				range.min = ((ProfileEntry) profile.getRanges().get(field)).getMin();
				range.max = ((ProfileEntry) profile.getRanges().get(field)).getMax();
			}
		}
		return range;
	}

	private static Range clampRange(Range segmentRange, Boundary boundary) {
		Range range = new Range();

		// Negative boundary values mean not set. If the narrowed range reaches outside the segment
		// range on either side, the whole boundary is dropped, e.g. segment 4..8 with boundary
		// 6..-1 gives 6..8, but 2..6 gives 4..8.
		range.min = boundary.getMin() > -1 ? boundary.getMin() : segmentRange.min;
		range.max = boundary.getMax() > -1 ? boundary.getMax() : segmentRange.max;

		if (range.min < segmentRange.min || range.max > segmentRange.max) {
			range.min = segmentRange.min;
			range.max = segmentRange.max;
		}
		return range;
	}

	public static int getMaxLength(ImageDefinition pic, OtpData response, int field) {
		int segmentIndex = pic.getBlockId();
		int picField = field;
		Boundary boundary = pic.getBoundaries()[picField];
		Range range = clampRange(getRange(response, segmentIndex, field), boundary);
		return range.max;
	}

	public static int getMaxValue(int segmentIndex, OtpData response, int field) {
		Range range = getRange(response, segmentIndex, field);
		return range.max;
	}

	public static int getMinLength(ImageDefinition pic, OtpData response, int field) {
		int segmentIndex = pic.getBlockId();
		int picField = field;
		Boundary boundary = pic.getBoundaries()[picField];
		Range range = clampRange(getRange(response, segmentIndex, field), boundary);
		return range.min;
	}

	public static int getMinValue(int segmentIndex, OtpData response, int field) {
		Range range = getRange(response, segmentIndex, field);
		return range.min;
	}

	public static boolean isLengthInvalid(ImageDefinition pic, OtpData response, int field, String input) {
		int minLength = getMinLength(pic, response, field);
		int maxLength = getMaxLength(pic, response, field);
		int length = 0;
		// A null input counts as length 0, so it fails whenever the minimum is above 0.
		if (input != null) {
			length = input.length();
		}
		return length < minLength || length > maxLength;
	}

}
