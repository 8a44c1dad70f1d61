/*
 * Rejects any edit whose resulting text fails a pattern of at most integerDigits digits, then an
 * optional point or comma followed by at most decimalDigits digits. filter builds the candidate
 * text; it returns null to accept the source, or the replaced span to keep the old text.
 */
package si.telvanor.ballistic.views;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Input filter which uses pattern for allow number input with limited digits
 * before and after decimal point For example:
 * 
 * DecimalInputFilter(3, 2)
 * 
 * Allows: 4, 12, 768, 2.3, 8.39, 441.15 Don't allow: 1234, 75.008, 5X8
 */
public class DecimalInputFilter implements InputFilter {

	private final int integerDigits;
	private final int decimalDigits;
	private final Pattern pattern;
	private String regex;

	public DecimalInputFilter(int integerDigits, int decimalDigits) {

		this.decimalDigits = decimalDigits;
		this.integerDigits = integerDigits;

		// A non-empty integer part is one digit plus up to integerDigits - 1 more. So (3, 2)
		// accepts "441,15", ".5" and the empty string, but not "1234".
		regex = String
				.format(Locale.US,
						"(([0-9]{1})([0-9]{0,%d})?)?([\\.\\,][0-9]{0,%d})?",
						integerDigits - 1, decimalDigits);

		pattern = Pattern.compile(regex);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		StringBuilder builder = new StringBuilder(dest);
		builder.replace(dstart, dend, source.subSequence(start, end).toString());
		if (!pattern.matcher(builder.toString()).matches()) {

			if (source.length() == 0) {

				return dest.subSequence(dstart, dend);
			}

			return dest.subSequence(dstart, dend);
		}

		return null;
	}

}
