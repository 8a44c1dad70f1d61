/*
 * Displays one ballistic log record: weapon and ammo names, date and time, range, slope and wind
 * inputs, windage and elevation corrections, miss distances and a target image. The constructor
 * inflates the layout and binds the child views once, then showLog fills them for each record.
 * Back and forward buttons and horizontal swipes go to OnNavButtonClickListener, and title taps go
 * to OnTitleClickListener. Either listener may be left null, in which case its events are dropped.
 */
package si.telvanor.ballistic.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Locale;

import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.physics.UnitConversions;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.sqllite.BallisticLog;
import si.telvanor.ballistic.sqllite.LogWeapon;
import si.telvanor.ballistic.sqllite.ScopeType;
import si.telvanor.ballistic.sqllite.Shot;
import si.telvanor.ballistic.utils.NumberFormats;
import si.telvanor.bt.log.ALog;

public class LogView extends LinearLayout implements View.OnClickListener {
    /**
     * Log tag for the verbose swipe trace.
     */
    private final static String tag = LogView.class.getName();

    TextView titleView;

    BallisticParameterView rangeParameter;

    BallisticParameterView windParameter;

    BallisticParameterView windDirParameter;

    BallisticParameterView slopeParameter;

    TextView rangeUnitView;

    TextView windUnitView;

    TargetView targetView;

    TextView windageValue;

    TextView elevationValue;

    TextView windageErrorView;

    TextView elevationErrorView;

    TextView weaponName;

    TextView ammoName;

    TextView elevationMoaLabel;

    TextView windageMoaLabel;

    TextView elevationMoaView;

    TextView windageMoaView;

    Button backButton;

    Button forwardButton;

    TextView leftItemsView;

    TextView rightItemsView;

    /**
     * Date and time formats are fixed to the default locale at construction.
     */
    final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    /**
     * Swipe tracking in pixels, reset on touch down and after each gesture ends.
     */
    int swipeOffset = 0;
    int swipeStartX = 0;
    int swipeX = 0;
    private Context context;

    OnNavButtonClickListener navButtonListener = null;

    OnTitleClickListener titleClickListener = null;

    public interface OnNavButtonClickListener {

        /**
         * When navigation button pressed (back or forward) or the view is swiped
         *
         * @param back true for the back button or a swipe to the left
         */
        void onNavButtonClick(boolean back);
    }

    public interface OnTitleClickListener {
        void onTitleClick();
    }

    public void setOnNavButtonClickListener(OnNavButtonClickListener listener) {
        navButtonListener = listener;
    }

    public void setOnTitleClickListener(OnTitleClickListener listener) {
        this.titleClickListener = listener;
    }

    public LogView(Context context) {
        super(context);
        this.context = context;
        // Inflates the layout into this view before bindViews looks up its children.
        View.inflate(context, R.layout.view_log, this);
        bindViews();

    }

    @Override
    protected void onFinishInflate() {
        // Only delegates; views are bound in the constructor instead.
        super.onFinishInflate();
    }

    private void bindViews() {

        // Skip in the layout editor
        if (isInEditMode()) {
            // Returning here leaves all view fields null, so showLog must not be called in the
            // editor.
            return;
        }

        // The casts assume the ids in view_log belong to these widget types.
        targetView = (TargetView) findViewById(R.id.targetView);

        weaponName = (TextView) findViewById(R.id.wpn_name);
        ammoName = (TextView) findViewById(R.id.ammo_name);

        titleView = (TextView) findViewById(R.id.shootTitleTv);
        titleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (titleClickListener != null) {
                    titleClickListener.onTitleClick();
                }

            }
        });

        rangeParameter = (BallisticParameterView) findViewById(R.id.tgt_range);
        slopeParameter = (BallisticParameterView) findViewById(R.id.tgt_slope);

        windParameter = (BallisticParameterView) findViewById(R.id.tgt_windparameter);
        windDirParameter = (BallisticParameterView) findViewById(R.id.tgt_windDirParameter);

        backButton = (Button) findViewById(R.id.backButton);
        forwardButton = (Button) findViewById(R.id.fwdButton);

        rangeUnitView = (TextView) findViewById(R.id.tgt_range_unit);
        windUnitView = (TextView) findViewById(R.id.tgt_wind_unit);

        elevationValue = (TextView) findViewById(R.id.tgt_elevation);
        windageValue = (TextView) findViewById(R.id.tgt_windage);

        elevationErrorView = (TextView) findViewById(R.id.tgt_err_elevation);
        windageErrorView = (TextView) findViewById(R.id.tgt_err_windage);
        elevationMoaLabel = (TextView) findViewById(R.id.tgt_elevation_err_label_moa);
        windageMoaLabel = (TextView) findViewById(R.id.tgt_err_windage_label_moa);
        elevationMoaView = (TextView) findViewById(R.id.tgt_err_elevation_moa);
        windageMoaView = (TextView) findViewById(R.id.tgt_err_windage_moa);

        leftItemsView = (TextView) findViewById(R.id.numOfLeftItems);
        rightItemsView = (TextView) findViewById(R.id.numOfRightItems);

        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);

        // Only ACTION_MOVE updates the offset, so a tap without movement ends with offset 0 and no
        // navigation.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    swipeOffset = 0;
                    swipeStartX = (int) event.getX();
                    swipeX = (int) event.getX();
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    swipeX = (int) event.getX();
                    swipeOffset = swipeX - swipeStartX;
                }

                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    ALog.verbose(tag, "LogView.onTouch: Padding: %d", swipeOffset);
                    // Drags beyond 75 pixels navigate. Down at x 100 and up at x 200 gives offset
                    // 100, a right drag reported as forward (false); a leftward drag past -75 is
                    // reported as back.
                    if (swipeOffset > 75) {
                        if (navButtonListener != null) {
                            navButtonListener.onNavButtonClick(false);
                        }
                    } else if (swipeOffset < -75) {
                        if (navButtonListener != null) {
                            navButtonListener.onNavButtonClick(true);
                        }
                    }
                    swipeOffset = 0;
                    swipeStartX = 0;
                    swipeX = 0;
                }

                // Consuming every event keeps the MOVE and UP events coming to this listener.
                return true;
            }
        });

    }

    public void showLog(final BallisticLog log, int itemNumOfLeftPanel,
                        int itemNumOfRightPanel) {
        // The metric setting picks the units for range, wind and miss texts; the scope conversions
        // below always use the non-metric values (false).
        boolean isMetric = UnitsSettings.isMetric(context);

        // Expects the log to carry weapon, ammo, shot and atmosphere objects.
        LogWeapon logWpn = log.getWeapon();
        weaponName.setText(logWpn.getName());

        ammoName.setText(log.getAmmo().getName());

        // The title shows the record's date, then its time, separated by a space.
        titleView.setText(dateFormat.format(log.getDate()) + " "
                + timeFormat.format(log.getDate()));

        final Shot shot = log.getShot();

        // Range is rounded to a whole number for display.
        rangeParameter.setValue((int) Math.round(shot.getRange(isMetric)));

        rangeUnitView.setText(shot.getRangeUnit(isMetric));
        slopeParameter.setValue(shot.getSlope());

        // Wind speed and direction are rounded to whole numbers; the unit text comes from the
        // atmosphere object using the context.
        windParameter.setValue((int) Math.round(log.getAtm().getWindSpeed(context)));
        windUnitView.setText(log.getAtm().getWindSpeedUnitText(context));
        windDirParameter
                .setValue((int) Math.round(log.getAtm().getWindDir()));

        Resources res = context.getResources();
        // Corrections are converted to the scope's units using the weapon's scope and reticle
        // types.
        double windageClick = UnitConversions.convertToScopeUnits(
                shot.getCorrectionWindage(false), shot.getRange(false),
                logWpn.getScopeType(), logWpn.getReticleType());
        double elevationClick = 0;
        // Elevation correction stays 0 when the displayed range rounds to 0.
        if (Math.round(shot.getRange(isMetric)) != 0) {
            elevationClick = UnitConversions.convertToScopeUnits(
                    shot.getCorrectionElevation(false), shot.getRange(false),
                    logWpn.getScopeType(), logWpn.getReticleType());
        }

        // If user setting specifies 'default' result display type
        boolean isClicks = UnitsSettings.isDefaultDisplayResult(context);
        // In click mode each correction becomes a whole number of clicks: 2.3 units with a 0.25
        // click value gives 9.2, rounded to 9. When either click value is 0, both stay in
        // unrounded scope units, which avoids division by zero.
        if (isClicks) {
            // If we can get clicks values
            if ((logWpn.getElevationClickValue() != 0)
                    && (logWpn.getWindageClickValue() != 0)) {
                // Round correction by click values
                windageClick = (float) Math.round(windageClick
                        / logWpn.getWindageClickValue());
                elevationClick = (float) Math.round(elevationClick
                        / logWpn.getElevationClickValue());
            }
        }

        String szRightSuffix = res.getString(R.string.right_letter);
        String szLeftSuffix = res.getString(R.string.left_letter);
        // Windage text takes the left and right letters, and elevation the up and down letters, as
        // suffixes chosen by the formatter.
        String szWndg = NumberFormats.formatIntWithSuffixes(windageClick, szLeftSuffix,
                szRightSuffix);

        String szUpSuffix = res.getString(R.string.up_letter);
        String szDownSuffix = res.getString(R.string.down_letter);
        String szElv = NumberFormats.formatIntWithSuffixes(elevationClick, szUpSuffix,
                szDownSuffix);

        elevationValue.setText(szElv);
        windageValue.setText(szWndg);

        // Shows the two caller-supplied counts as plain integers in the default locale.
        leftItemsView.setText(String.format("%d", itemNumOfLeftPanel));
        rightItemsView.setText(String.format("%d", itemNumOfRightPanel));

        // Elevation miss is rounded, then negated, before taking up/down letters; windage miss
        // keeps its sign. Both are whole numbers in display units.
        int missElevation = (int) Math.round(shot.getMissElevation(isMetric)) * -1;
        int missWindage = (int) Math.round(shot.getMissWindage(isMetric));

        String smWindage = NumberFormats.formatFixedWithPrefixes(missWindage, 2,
                szLeftSuffix, szRightSuffix);
        windageErrorView.setText(String.format("%s%s", smWindage,
                shot.getElvWindUnit(isMetric)));

        String smElevation = NumberFormats.formatFixedWithPrefixes(missElevation, 2,
                szUpSuffix, szDownSuffix);
        elevationErrorView.setText(String.format("%s%s", smElevation,
                shot.getElvWindUnit(isMetric)));

        // Label text for the scope unit; a type other than the five listed leaves both labels
        // empty.
        ScopeType scoType = logWpn.getScopeType();
        String szScpTypeText = "";
        if (scoType == ScopeType.MOA) {
            szScpTypeText = res.getString(R.string.err_moa_text);
        } else if (scoType == ScopeType.SMOA) {
            szScpTypeText = res.getString(R.string.err_smoa_text);
        } else if (scoType == ScopeType.MRAD) {
            szScpTypeText = res.getString(R.string.err_mrad_text);
        } else if (scoType == ScopeType.IN_AT_100YD) {
            szScpTypeText = res.getString(R.string.err_in_at_100yd_text);
        } else if (scoType == ScopeType.CM_AT_100M) {
            szScpTypeText = res.getString(R.string.err_cm_at_100m_text);
        }

        // Both labels share the same unit text.
        elevationMoaLabel.setText(szScpTypeText);
        windageMoaLabel.setText(szScpTypeText);

        // Miss expressed in scope units
        double smoaElv = shot.getMissElevation(false);
        // Miss is computed again, this time in scope units from non-metric values; elevation is
        // negated at formatting, as above.
        double smoaElevation = UnitConversions.convertToScopeUnits(smoaElv,
                shot.getRange(false), scoType, logWpn.getReticleType());
        smWindage = NumberFormats.formatFixedWithPrefixes(
                UnitConversions.convertToScopeUnits(shot.getMissWindage(false),
                        shot.getRange(false), scoType, logWpn.getReticleType()), 2,
                szLeftSuffix, szRightSuffix);

        smElevation = NumberFormats.formatFixedWithPrefixes(smoaElevation * -1, 2,
                szUpSuffix, szDownSuffix);

        windageMoaView.setText(smWindage);
        elevationMoaView.setText(smElevation);

        // The target marks the raw non-metric miss as the impact point and the correction as the
        // hold point.
        targetView.updateImpact(shot.getMissWindage(false),
                shot.getMissElevation(false));
        targetView.updateHold(shot.getCorrectionWindage(false),
                shot.getCorrectionElevation(false));
    }

    @Override
    public void onClick(View v) {

        // Any clicked view other than the back button counts as forward.
        boolean isBackButton = backButton.getId() == v.getId();
        if (navButtonListener != null) {
            navButtonListener.onNavButtonClick(isBackButton);
        }
    }
}
