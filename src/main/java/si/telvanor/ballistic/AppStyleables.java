package si.telvanor.ballistic;

import si.telvanor.ballistic.lite.R;

/**
 * Attribute arrays of the custom views. The views read the attributes by index, so the attribute
 * names in res/values sort in that order (aapt orders the arrays by name).
 */
public final class AppStyleables {

	public static final class ParameterStyleables {
		/** 0 title, 1 initial value, 2 minimum, 3 maximum. */
		public static final int[] BallisticParameterView = R.styleable.BallisticParameterView;
		/** 0 title, 1 value, 2 unit, 3 precision, 4 maximum digits. */
		public static final int[] ItemValueLabelView = R.styleable.ItemValueLabelView;
		/** 0 radius ratio. */
		public static final int[] CompassControl = R.styleable.CompassControl;
		/** 0 rotation angle of the child. */
		public static final int[] RotateLayout_Layout = R.styleable.RotateLayout_Layout;
		/** 0 excluded value, 1 separator. */
		public static final int[] ListPreferenceMultiSelect = R.styleable.ListPreferenceMultiSelect;
	}
}
