/*
 * Shows saved ballistic log entries from the ORMLite database as expandable groups, keyed by date,
 * name or range depending on the log grouping setting. FillLogTask queries and groups the rows off
 * the UI thread, then builds and installs a LogListArrayAdapter. Tapping a group moves the single
 * shared LogView into it and shows one entry at a time, stepping through that group's ids. The
 * selectedGroup and selectedLog indexes, logIds and logTitles are shared by the group listener,
 * the navigation callbacks and the menu-driven delete actions, and -1 marks no selection. The menu
 * key offers deleting all entries or the current one, and exporting every entry as HTML tables
 * sent through a share intent.
 */
package si.telvanor.ballistic;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseListActivity;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import si.telvanor.a.a.units.PressureUnit;
import si.telvanor.bt.log.ALog;
import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.dialogs.InfoDialog;
import si.telvanor.ballistic.dialogs.MenuDialog;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.LogSettings;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.ballistic.sqllite.BallisticLog;
import si.telvanor.ballistic.sqllite.DbHelper;
import si.telvanor.ballistic.sqllite.LogAmmo;
import si.telvanor.ballistic.sqllite.LogListArrayAdapter;
import si.telvanor.ballistic.sqllite.LogWeapon;
import si.telvanor.ballistic.sqllite.Shot;
import si.telvanor.ballistic.utils.StorageWriter;
import si.telvanor.ballistic.utils.ViewAnimations;
import si.telvanor.ballistic.views.LogView;
import si.telvanor.util.FileSystem;

/**
 * The ORMLite base activity supplies getHelper(), which every database access in this class goes
 * through.
 */
public class LogActivity extends OrmLiteBaseListActivity<DbHelper>
{

	private final static String TAG = LogActivity.class.getName();

	/**
	 * Compared with the grouping setting. Any other value groups entries by range group and orders
	 * the query by the mRange column.
	 */
	private static int sortByDate = 0;
	private static int sortByName = 1;

	/**
	 * Alias of the activity, so anonymous listeners and dialogs can pass it as a Context.
	 */
	final Context context = this;

	/**
	 * Container of the currently expanded group, or null when none is open. collapseGroup checks
	 * this null, so calling it repeatedly does nothing extra.
	 */
	LinearLayout expandLayout;

	/**
	 * One LogView instance is reused for every group. It is added to whichever group is expanded
	 * and removed again by collapseGroup, because a view can have only one parent.
	 */
	LogView navBar;
	LogListArrayAdapter adapter;
	/**
	 * Ids and display titles of the expanded group's entries, replaced on each expansion.
	 * selectedLog indexes both lists.
	 */
	ArrayList<Integer> logIds;
	ArrayList<CharSequence> logTitles;

	MenuDialog optionsDialog;

	/**
	 * Short, locale-dependent formats. The date string doubles as the group key when grouping by
	 * date, and date plus time forms each entry's title.
	 */
	final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
	final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

	/**
	 * Adapter position of the expanded group and index of the shown entry within logIds. -1 means
	 * none. buildAdapter resets both because they point into the adapter being replaced.
	 */
	int selectedGroup = -1;
	int selectedLog = -1;
	CheckedTextView groupTitle;
	ListView listView;

	/**
	 * Cached unit choice. fillLogList compares it with the current setting to decide whether the
	 * list must be rebuilt.
	 */
	boolean metricUnits = false;

	/**
	 * Current grouping. FillLogTask reads it to pick both the ORDER BY column and the group key.
	 */
	private int sortOrder = sortByName;

	private Core appState;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// Both settings are read before any list is built, so the first FillLogTask groups and
		// formats entries with them.
		metricUnits = UnitsSettings.isMetric(this.context);
		listView = this.getListView();
		sortOrder = LogSettings.getGroupLogs(this.context);

		this.navBar = new LogView(this.context);
		// Back and forward step through the expanded group's entries and wrap around. With three
		// ids, back from index 0 goes to 2, and forward from 2 returns to 0.
		this.navBar.setOnNavButtonClickListener(new LogView.OnNavButtonClickListener() {
			@Override
			public void onNavButtonClick(boolean backClicked)
			{
				if (backClicked)
				{
					LogActivity.this.selectedLog--;
					if (LogActivity.this.selectedLog < 0)
					{
						LogActivity.this.selectedLog = LogActivity.this.logIds.size() - 1;
					}
				}
				else
				{
					LogActivity.this.selectedLog++;
					if (LogActivity.this.selectedLog >= LogActivity.this.logIds.size())
					{
						LogActivity.this.selectedLog = 0;
					}
				}
				showCurrentLog();
			}
		});

		// Tapping the title lists the group's entry titles with the shown one checked. Picking one
		// jumps straight to it and closes the list.
		this.navBar.setOnTitleClickListener(new LogView.OnTitleClickListener() {
			@Override
			public void onTitleClick()
			{
				final AlertDialog.Builder b = new AlertDialog.Builder(LogActivity.this.context);

				b.setSingleChoiceItems(LogActivity.this.logTitles.toArray(new CharSequence[LogActivity.this.logTitles.size()]),
						LogActivity.this.selectedLog, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								LogActivity.this.selectedLog = which;
								showCurrentLog();
								dialog.dismiss();
							}
						});

				b.show();
			}
		});

		// The shared Core instance is initialised only when not yet ready, then told which
		// activity is in front. onResume and onPause keep that registration current.
		this.appState = Core.getInstance();
		if (!this.appState.isReady())
		{
			this.appState.init(this);
		}

		this.appState.setActivity(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.appState = null;
	}

	/**
	 * Loads the entry at selectedLog from logIds and hands it to the nav bar. The related ammo,
	 * atmosphere, weapon and shot objects are refreshed from the database first, so their fields
	 * are filled before display. The last two arguments equal the counts of entries before and
	 * after the shown one: with 5 ids and index 1 they are 1 and 3.
	 */
	private void showCurrentLog()
	{
		if (this.selectedLog != -1)
		{
			final DbHelper helper = getHelper();
			final BallisticLog l = helper.getLogRuntimeDao().queryForId(this.logIds.get(this.selectedLog));
			if (l != null)
			{
				helper.getLogAmmoRuntimeDao().refresh(l.getAmmo());
				helper.getAtmRuntimeDao().refresh(l.getAtm());
				helper.getLogWpnRuntimeDao().refresh(l.getWeapon());
				helper.getShotRuntimeDao().refresh(l.getShot());

				this.navBar.showLog(l, this.selectedLog, this.logIds.size() - this.selectedLog - 1);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.appState.setActivity(this);
		// onResume already runs on the UI thread, so the Runnable executes immediately rather than
		// being queued.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				fillLogList();
			}
		});

		this.appState.getDeviceManager().showAlertStack(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The foreground activity is cleared while paused, and onResume sets it again.
		this.appState.setActivity(null);
	}

	/**
	 * Rebuilds the whole list through FillLogTask when no adapter exists yet, or when the grouping
	 * or unit setting changed since the last load. The cached fields are updated first so the task
	 * sees the new values. Otherwise it feeds every stored entry to the existing adapter through
	 * addItem, re-shows the selected entry and notifies the list.
	 */
	private void fillLogList()
	{
		if (this.adapter == null)
		{
			ALog.verbose(TAG, "LogActivity.fillLogList: Log Adapter is null.");
			this.metricUnits = UnitsSettings.isMetric(this.context);

			new FillLogTask().execute(new Void[0]);
		}
		else
		{
			// A changed grouping alters both the group keys and the order, so a full reload is
			// needed.
			if (LogSettings.getGroupLogs(this.context) != this.sortOrder)
			{
				this.metricUnits = UnitsSettings.isMetric(this.context);
				this.sortOrder = LogSettings.getGroupLogs(this.context);

				new FillLogTask().execute(new Void[0]);
			}
			else
			{
				// Range group keys depend on metricUnits, so a unit change also rebuilds the list.
				if (UnitsSettings.isMetric(this.context) != this.metricUnits)
				{
					this.metricUnits = UnitsSettings.isMetric(this.context);
					this.sortOrder = LogSettings.getGroupLogs(this.context);
					new FillLogTask().execute(new Void[0]);
				}
				else
				{
					this.metricUnits = UnitsSettings.isMetric(this.context);
					List<BallisticLog> list = null;
					try
					{
						// On a read failure the method returns without touching the adapter, so
						// the current list stays as shown.
						list = getHelper().getLogDao().queryForAll();
					}
					catch (final SQLException e)
					{
						ALog.warn(TAG, "LogActivity.fillLogList: Failed to read log.", e);
						return;
					}

					ALog.info(TAG, "LogActivity.fillLogList: Read %d log entries. Order: %d", list.size(), this.sortOrder);

					for (int index = 0; index < list.size(); index++)
					{
						final BallisticLog l = list.get(index);
						final String strDate = this.dateFormat.format(l.getDate());
						final String strTime = this.timeFormat.format(l.getDate());
						String group = null;
						// Uses the same group-key rule as FillLogTask.queryLogs, so entries land
						// in matching groups: 0 uses the short date, 1 the name, and anything else
						// the range group.
						if (this.sortOrder == LogActivity.sortByDate)
						{
							group = strDate;
						}
						else if (this.sortOrder == LogActivity.sortByName)
						{
							group = l.getName();
						}
						else
						{
							group = l.getRangeGroup(this.metricUnits);
						}
						this.adapter.addItem(group, l.getId(), strDate + " " + strTime);
					}

					showCurrentLog();

					this.adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Closes the open group, if any. It unchecks the group title, runs the collapse animation and
	 * removes the group's children, which detaches the shared navBar so it can later be added to
	 * another group. Setting expandLayout to null makes a second call do nothing.
	 */
	private void collapseGroup()
	{
		if (this.expandLayout != null)
		{
			this.groupTitle.setChecked(false);
			ViewAnimations.collapse(this.expandLayout);
			this.expandLayout.removeAllViews();
			this.expandLayout = null;
		}
	}

	/**
	 * The empty body replaces the default back handling, which would finish the activity, so the
	 * back key has no effect here.
	 */
	@Override
	public void onBackPressed()
	{

	}

	/**
	 * Only the menu key is handled here. It opens a new MenuDialog each time and acts on the
	 * request the user chose once that dialog is dismissed. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{

		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			this.optionsDialog = new MenuDialog(this, false, false, false);
			// Without both an expanded group and a shown entry there is no current log, so the
			// per-log option is locked.
			if ((this.selectedGroup == -1) || (this.selectedLog == -1))
			{
				this.optionsDialog.lockCurrentLog();
			}

			this.optionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(final DialogInterface menuDialog)
				{
					// The requests are checked in this order, so at most one is acted on per
					// dismissal.
					if (LogActivity.this.optionsDialog.deleteLogsRequested)
					{
						final String title = LogActivity.this.getResources().getString(R.string.log_delete_logs_title);
						final String msg = LogActivity.this.getResources().getString(R.string.log_delete_logs_warn);
						final String btn1 = LogActivity.this.getResources().getString(R.string.yes);
						final String btn2 = LogActivity.this.getResources().getString(R.string.no);

						final InfoDialog dialog = new InfoDialog(LogActivity.this.context, msg, title, btn1);
						dialog.setTwoButtons(btn1, btn2);

						Window window;
						// The confirmation keeps the soft keyboard hidden. A missing window is
						// only logged, and the dialog is still shown.
						if ((window = dialog.getWindow()) != null)
						{
							window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						}
						else
						{
							ALog.warn(TAG, "LogActivity.onDismiss: Failed to obtain Window for delete logs dialog.");
						}

						dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(final DialogInterface confirmDialog)
							{
								if (dialog.positiveClicked)
								{
									// The selection is cleared before deleting, because every
									// index it holds becomes invalid.
									LogActivity.this.selectedLog = -1;
									LogActivity.this.selectedGroup = -1;
									try
									{
										// Logs, then log ammo, then log weapon rows are read in
										// full and deleted as lists, and an empty table is
										// skipped. A SQLException stops the remaining deletes, but
										// the adapter is still cleared.
										List<BallisticLog> list = getHelper().getLogDao().queryForAll();
										if (list != null && list.size() > 0)
										{
											getHelper().getLogDao().delete(list);
										}

										List<LogAmmo> ammo = getHelper().getALogAmmoDao().queryForAll();
										if (ammo != null && ammo.size() > 0)
										{
											getHelper().getALogAmmoDao().delete(ammo);
										}

										List<LogWeapon> weapon = getHelper().getALogWpnDao().queryForAll();
										if (weapon != null && weapon.size() > 0)
										{
											getHelper().getALogWpnDao().delete(weapon);
										}
									}
									catch (final SQLException e)
									{
										ALog.error(TAG, "LogActivity.onDismiss:", e, true);
									}
									LogActivity.this.adapter.clear();
								}
							}
						});
						dialog.show();
					}
					else if (LogActivity.this.optionsDialog.deleteCurrentLogRequested)
					{
						// With nothing selected, no confirmation is shown and nothing is deleted.
						if ((LogActivity.this.selectedGroup == -1) || (LogActivity.this.selectedLog == -1))
						{
							return;
						}

						final String title = LogActivity.this.getResources().getString(R.string.log_delete_logs_title);
						final String msg = LogActivity.this.getResources().getString(R.string.log_delete_current_log_warn);
						final String btn1 = LogActivity.this.getResources().getString(R.string.yes);
						final String btn2 = LogActivity.this.getResources().getString(R.string.no);

						final InfoDialog dialog = new InfoDialog(LogActivity.this.context, msg, title, btn1);
						dialog.setTwoButtons(btn1, btn2);

						Window window;
						if ((window = dialog.getWindow()) != null)
						{
							window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						}
						else
						{
							ALog.warn(TAG, "LogActivity.onDismiss: Failed to obtain window for delete current log dialog.");
						}

						dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@SuppressWarnings("unchecked")
							@Override
							public void onDismiss(final DialogInterface confirmDialog)
							{
								// The selection is checked again because it can change between
								// opening and dismissing the confirmation.
								if (dialog.positiveClicked && LogActivity.this.selectedGroup >= 0 && LogActivity.this.selectedLog >= 0)
								{
									// The id comes from the adapter's list for the selected group.
									// The group title is needed afterwards to remove that id from
									// the adapter.
									final int id = LogActivity.this.adapter
											.getBallisticLogIds(LogActivity.this.selectedGroup).get(LogActivity.this.selectedLog);

									final String group = LogActivity.this.adapter.getItem(LogActivity.this.selectedGroup);

									try
									{
										final BallisticLog l = getHelper().getLogDao().queryForId(id);
										if (l != null)
										{
											// The ammo and weapon references are taken before the
											// log row is deleted, and then their rows are removed
											// as well.
											final LogAmmo ammo = l.getAmmo();
											final LogWeapon weapon = l.getWeapon();
											getHelper().getLogDao().delete(l);
											getHelper().getALogAmmoDao().delete(ammo);
											getHelper().getALogWpnDao().delete(weapon);
										}
									}
									catch (final SQLException e)
									{
										ALog.error(TAG, "LogActivity.onDismiss:", e, true);
									}

									if (LogActivity.this.adapter.removeItem(group, id)) // No
																						// items
																						// left
																						// in
																						// list
									{
										LogActivity.this.collapseGroup();
										LogActivity.this.selectedLog = -1;
										LogActivity.this.selectedGroup = -1;
									}
									else
									{
										// Otherwise the index moves back one, unless it is already
										// 0, and the entry at the new index is shown. Deleting
										// index 2 of 4 shows index 1.
										if (LogActivity.this.selectedLog > 0)
										{
											--LogActivity.this.selectedLog;
										}
										showCurrentLog();
									}
								}
							}
						});

						dialog.show();

					}
					else if (LogActivity.this.optionsDialog.exportLogsRequested)
					{
						exportLogs();
					}
				}
			});

			this.optionsDialog.show();

			handled = true;
		}
		else
		{
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	/**
	 * Builds one HTML document with a table per entry name and passes it to shareTable. Groups are
	 * collected in a Hashtable, whose key enumeration has no defined order, so tables are not
	 * sorted. Within a group, entries keep the order returned by queryForAll. If any id fails to
	 * load, the method returns and nothing is shared.
	 */
	private void exportLogs()
	{
		List<BallisticLog> list = null;
		try
		{
			list = getHelper().getLogDao().queryForAll();
		}
		catch (final SQLException e)
		{
			ALog.error(TAG, "LogActivity.exportLogs:", e, true);
			return;
		}

		String cName;
		final Hashtable<String, ArrayList<Integer>> groups = new Hashtable<String, ArrayList<Integer>>();

		for (int index = 0; index < list.size(); index++)
		{
			final BallisticLog log = list.get(index);
			cName = log.getName();
			// A new name gets an empty list before its id is added, so every key holds at least
			// one id.
			if (groups.containsKey(cName))
			{
				groups.get(cName).add(log.getId());
			}
			else
			{
				groups.put(cName, new ArrayList<Integer>());
				groups.get(cName).add(log.getId());
			}
		}

		final Enumeration<String> e = groups.keys();

		BallisticLog l;
		final StringBuilder b = new StringBuilder();
		b.append("<html><head><meta http-equiv=\"Content-type\" content=\"text/html;charset=UTF-8\"/></head><body>");
		b.append(String.format("<h2>%s</h2>", this.getString(R.string.log_export_title)));
		while (e.hasMoreElements())
		{
			final String curGroup = e.nextElement();
			final ArrayList<Integer> groupIds = groups.get(curGroup);

			if (groupIds == null || groupIds.size() == 0)
			{
				continue;
			}

			for (int j = 0; j < groupIds.size(); j++)
			{
				final int id = groupIds.get(j);

				l = getHelper().getLogRuntimeDao().queryForId(id);

				if (l == null)
				{
					return;
				}

				getHelper().getLogAmmoRuntimeDao().refresh(l.getAmmo());
				getHelper().getAtmRuntimeDao().refresh(l.getAtm());
				getHelper().getLogWpnRuntimeDao().refresh(l.getWeapon());
				getHelper().getShotRuntimeDao().refresh(l.getShot());

				final Resources res = this.getResources();

				// The heading and both header rows are written once per group, using the first
				// entry's weapon and ammunition names.
				if (j == 0)
				{
					b.append(String.format("<h3>%s %s / %s %s</h3>", res.getString(R.string.wpn_firearm), l.getWeapon().getName(),
							res.getString(R.string.wpn_ammunition), l.getAmmo().getName()));
					b.append("<table style=\"border:1px solid black; border-collapse:collapse;\">");
					b.append("<tr><th style=\"border:1px solid black; text-align:center;padding:5px; background-color:gray;\"></th>");
					// The grouping row spans 1 + 5 + 4 + 2 = 12 cells, matching columns 0 to 11.
					// Weather covers columns 1–5, shooting parameters 6–9, and the shot result
					// 10–11.
					b.append("<th style=\"border:1px solid black; text-align:center;padding:5px; background-color:gray;\" "
							+ "colspan=\"5\">");
					b.append(res.getString(R.string.log_export_weather_conditions));
					b.append("</th>");
					b.append("<th style=\"border:1px solid black; text-align:center;padding:5px; background-color:gray;\" "
							+ "colspan=\"4\">");
					b.append(res.getString(R.string.log_export_shoot_parameters));
					b.append("</th>");
					b.append("<th style=\"border:1px solid black; text-align:center;padding:5px; background-color:gray;\" "
							+ "colspan=\"2\">");
					b.append(res.getString(R.string.log_export_shoot));
					b.append("</th>");
					b.append("</tr>");
					b.append("<tr>");

					for (int col = 0; col <= 11; col++)
					{
						String colStr = "";
						switch (col)
						{
							case 0:
								colStr = res.getString(R.string.log_export_date_time);
								break;
							case 1:
								colStr = res.getString(R.string.log_export_wind_speed);
								break;
							case 2:
								colStr = res.getString(R.string.log_export_wind_dir);
								break;
							case 3:
								colStr = res.getString(R.string.log_export_temperature);
								break;
							case 4:
								colStr = res.getString(R.string.log_export_pressure);
								break;
							case 5:
								colStr = res.getString(R.string.log_export_humidity);
								break;
							case 6:
								colStr = res.getString(R.string.log_export_range);
								break;
							case 7:
								colStr = res.getString(R.string.log_export_slope);
								break;
							case 8:
								colStr = res.getString(R.string.log_export_elevation_clicks);
								break;
							case 9:
								colStr = res.getString(R.string.log_export_windage_clicks);
								break;
							case 10:
								colStr = res.getString(R.string.log_export_elevation_err);
								break;
							case 11:
								colStr = res.getString(R.string.log_export_windage_err);
								break;
						}
						b.append(String.format("<th style=\"border:1px solid black; text-align:center;padding:5px; background-color:gray;\">"
								+ "%s</th>", colStr));
					}
					b.append("</tr>");
				}

				// Odd-numbered rows get a gray background, so rows alternate: j = 0 is plain, j =
				// 1 shaded, j = 2 plain.
				if (j % 2 == 0)
				{
					b.append("<tr>");
				}
				else
				{
					b.append("<tr style=\"background-color:#B8B8B8;\">");
				}

				for (int col = 0; col <= 11; col++)
				{
					String colStr = "";
					if (col == 0)
					{
						// Date and time use the device's numeric date format.
						colStr = DateUtils.formatDateTime(this, l.getDate().getTime(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
					}
					else
					{
						final Context ctx = this.getApplicationContext();
						final Atmosphere atm = l.getAtm();
						final Shot shot = l.getShot();

						switch (col)
						{
							case 1:
								// Numeric values are rounded to whole numbers before formatting,
								// so a wind speed of 12.6 becomes 13.
								colStr = String.format("%d %s", Math.round(atm.getWindSpeed(ctx)), atm.getWindSpeedUnitText(ctx));
								break;
							case 2:
								colStr = String.format("%d %s", Math.round(atm.getWindDir()), res.getString(R.string.degree_unit));
								break;
							case 3:
								// Temperature, range and miss columns follow the cached
								// metricUnits, while pressure uses its own pressure-unit setting.
								colStr = String.format("%d %s", Math.round(atm.getTemperature(this.metricUnits)),
										atm.getTemperatureUnit(this.metricUnits));
								break;
							case 4:
								final PressureUnit unit = UnitsSettings.getPressureUnit(ctx);
								colStr = String.format("%d %s", Math.round(atm.getPressure(unit)), atm.getPressureUnit(unit));
								break;
							case 5:
								colStr = String.format("%d%%", Math.round(atm.getHumidity()));
								break;
							case 6:
								colStr = String.format("%d %s", Math.round(shot.getRange(this.metricUnits)),
										shot.getRangeUnit(this.metricUnits));
								break;
							case 7:
								colStr = String.format("%d %s", shot.getSlope(), res.getString(R.string.degree_unit));
								break;
							case 8:
								// Click counts are inserted as the strings the shot provides,
								// without rounding.
								colStr = shot.getElevationClicks();
								break;
							case 9:
								colStr = shot.getWindageClicks();
								break;
							case 10:
								colStr = String.format("%d %s", Math.round(shot.getMissElevation(this.metricUnits)),
										this.metricUnits ? "cm" : "in");
								break;
							case 11:
								colStr = String.format("%d %s", Math.round(shot.getMissWindage(this.metricUnits)),
										this.metricUnits ? "cm" : "in");
								break;
						}
					}
					b.append(String.format("<td style=\"border:1px solid black; text-align:center;padding:5px;\">%s</td>", colStr));
				}

				b.append("</tr>");

			}
			// Two breaks separate consecutive group tables.
			b.append("</table>");
			b.append("</br>");
			b.append("</br>");
		}

		b.append("</body></html>");

		shareTable(b.toString());
	}

	/**
	 * Writes the HTML to SniperLog.html and offers it through an ACTION_SEND intent with a subject
	 * and body text. A failed write only shows a toast and the intent is still sent. The file is
	 * attached only if it exists at the path built under the external storage root.
	 */
	private void shareTable(final String htmlStr)
	{
		final Context ctx = this.getApplicationContext();
		if (!StorageWriter.writeToStorage(htmlStr, "SniperLog.html", ctx))
		{
			Toast.makeText(ctx, R.string.log_export_error, Toast.LENGTH_SHORT).show();
		}

		final String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		final String fileName = FileSystem.buildPath(FileSystem.PathType.FILE, dir, "SniperLog.html");

		try
		{
			final Intent sendIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.getString(R.string.log_export_subject));
			sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.log_export_body));
			sendIntent.setType("text/html");

			File file = new File(fileName);
			if (file.exists())
			{
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}

			this.startActivity(sendIntent);
		}
		catch (final ActivityNotFoundException activityNotFoundException)
		{
			// When no installed app handles the intent, the user gets a toast. Any other failure
			// is logged.
			Toast.makeText(ctx, R.string.export_error_no_mail_app, Toast.LENGTH_SHORT).show();
		}
		catch (final Exception e)
		{
			ALog.error(TAG, "LogActivity.shareTable:", e, true);
		}
	}

	/**
	 * Loads and groups all entries off the UI thread, then builds and installs a fresh adapter.
	 * The three collections are filled together: groups keeps keys in first-seen order, while
	 * itemsIds and items map each key to parallel lists of ids and titles.
	 */
	private class FillLogTask extends AsyncTask<Void, Void, Void> {
		ArrayList<String> groups;
		Hashtable<String, ArrayList<Integer>> itemsIds;
		Hashtable<String, ArrayList<CharSequence>> items;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void v)
		{
			notifyLoaded(v);
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			return queryLogs(arg0);
		}

		/**
		 * Sorts in SQL, ascending, by the column that matches the grouping, so groups appear in
		 * the order their first entry comes out of the query. On a SQLException the error is
		 * logged, and whatever was collected so far, possibly nothing, is still passed on to
		 * buildAdapter.
		 */
		protected Void queryLogs(Void... arg0)
		{
			BallisticLog log;

			try
			{
				// Fresh collections are created on each run, before anything here can throw, so
				// buildAdapter gets non-null collections even after a SQLException.
				this.groups = new ArrayList<String>();
				this.itemsIds = new Hashtable<String, ArrayList<Integer>>();
				this.items = new Hashtable<String, ArrayList<CharSequence>>();
				final QueryBuilder<BallisticLog, Integer> logQb = getHelper().getLogDao().queryBuilder();

				if (LogActivity.this.sortOrder == LogActivity.sortByDate)
				{
					logQb.orderBy("mDate", true);
				}
				else if (LogActivity.this.sortOrder == LogActivity.sortByName)
				{
					logQb.orderBy("mName", true);
				}
				else
				{
					logQb.orderBy("mRange", true);
				}

				final List<BallisticLog> list = getHelper().getLogDao().query(logQb.prepare());

				for (int index = 0; index < list.size(); index++)
				{
					log = list.get(index);
					final String strDate = LogActivity.this.dateFormat.format(log.getDate());
					final String strTime = LogActivity.this.timeFormat.format(log.getDate());

					String group = null;
					if (LogActivity.this.sortOrder == LogActivity.sortByDate)
					{
						group = strDate;
					}
					else if (LogActivity.this.sortOrder == LogActivity.sortByName)
					{
						group = log.getName();
					}
					else
					{
						group = log.getRangeGroup(LogActivity.this.metricUnits);
					}

					// A new key gets one-element lists in both maps. An existing key appends the
					// id and its title at matching positions. ArrayList.contains is a linear scan
					// over the keys found so far.
					if (this.groups.contains(group))
					{
						this.itemsIds.get(group).add(log.getId());
						this.items.get(group).add(String.format("%s %s", strDate, strTime));
					}
					else
					{
						this.groups.add(group);

						final ArrayList<Integer> itemsIdsTmp = new ArrayList<Integer>();
						itemsIdsTmp.add(log.getId());
						this.itemsIds.put(group, itemsIdsTmp);

						final ArrayList<CharSequence> itemsTmp = new ArrayList<CharSequence>();
						itemsTmp.add(strDate + " " + strTime);
						this.items.put(group, itemsTmp);
					}
				}
			}
			catch (final SQLException e)
			{
				ALog.error(TAG, "FillLogTask.doInBackground:", e, true);
			}

			return null;
		}

		/**
		 * onPostExecute already runs on the UI thread, so buildAdapter runs immediately.
		 */
		protected void notifyLoaded(Void v)
		{
			super.onPostExecute(v);

			LogActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					buildAdapter();
				}
			});
		}

		private void buildAdapter()
		{
			// Clearing the old adapter before replacing it keeps the outgoing one empty. The
			// selection fields are reset here, since their indexes refer to the outgoing adapter.
			if (LogActivity.this.adapter != null)
			{
				LogActivity.this.adapter.clear();
			}
			LogActivity.this.selectedGroup = -1;
			LogActivity.this.selectedLog = -1;

			LogActivity.this.adapter = new LogListArrayAdapter(LogActivity.this.context, this.groups, this.itemsIds, this.items);
			LogActivity.this.adapter.setOnCbListItemClickedListener(new LogListArrayAdapter.OnCbListItemClickedListener() {
				// Collapsing first keeps at most one group open and frees navBar. Tapping the
				// group that is already selected leaves it collapsed and clears the selection.
				// Tapping another group loads its ids and titles, shows its first entry and
				// expands it.
				@Override
				public void onCbListItemClicked(final int position, final View expView)
				{
					collapseGroup();

					LogActivity.this.expandLayout = (LinearLayout) expView.findViewById(R.id.showHideLayout);
					LogActivity.this.groupTitle = (CheckedTextView) expView.findViewById(R.id.group_title);
					LogActivity.this.groupTitle.setChecked(true);

					// If the layout is missing, the title stays checked and selectedGroup is
					// unchanged.
					if (LogActivity.this.expandLayout == null)
					{
						Toast.makeText(LogActivity.this.context, "null", Toast.LENGTH_SHORT).show();
						ALog.warn(TAG, "FillLogTask.onCbListItemClicked: showHideLayout is NULL.");
					}
					else if (LogActivity.this.selectedGroup == position)
					{
						LogActivity.this.selectedGroup = -1;
						LogActivity.this.groupTitle.setChecked(false);
					}
					else
					{
						LogActivity.this.expandLayout.addView(LogActivity.this.navBar);
						LogActivity.this.logIds = LogActivity.this.adapter.getBallisticLogIds(position);
						LogActivity.this.logTitles = LogActivity.this.adapter.getBallisticTitles(position);
						LogActivity.this.selectedLog = 0;
						showCurrentLog();
						ViewAnimations.expand(LogActivity.this.expandLayout);
						LogActivity.this.selectedGroup = position;
					}
				}
			});

			// Installing the new adapter replaces the list contents. While the settings stay
			// unchanged, later fillLogList calls add to this same adapter.
			LogActivity.this.listView.setAdapter(LogActivity.this.adapter);
		}
	}
}
