/*
 * Builds the SQL and grouping rules that split the photos table into groups by date span, by
 * location level or by album. Each Type supplies a photo query with its own column order and reads
 * a row's grouping key through getValue. isSameGroup decides whether two keys share a group, and
 * getName and getWhereClause turn a key range into a label and an SQL condition. FilterSet
 * subclasses hold an ordered list of Types and forward the query, key, grouping, naming and
 * where-clause calls to the entry at the current index, which nextFilter, previousFilter and
 * toFilter move. Date keys are strings beginning with yyyy-MM-dd and are parsed by substring, and
 * AlbumFilter must read a row through getValue before getName can name that album.
 */
package com.symerel.photomoviecreator_core.models;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Holds the filters as inner classes, so each is created through an enclosing Filter instance; the
 * only outer member they use is the static escapeSql helper.
 */
public class Filter {

	// Doubles single quotes so the value can be embedded in a quoted SQL literal
	private static String escapeSql(Object value) {
		// The cast requires a String, so any other type throws ClassCastException. Null comes back
		// as null, and the callers' concatenation turns it into the text null, giving = 'null'.
		// Example: O'Hara becomes O''Hara.
		return value == null ? null : ((String) value).replace("'", "''");
	}
	
	/**
	 * Thirteen date granularities from finest to coarsest: indexes 0 to 5 group 1 to 6 days, 6 to
	 * 8 group 1 to 3 weeks, 9 one month, 10 a quarter, 11 a half year and 12 one year.
	 */
	public class DateFilter extends FilterSet {
		public DateFilter(Context context, int unit){
			super();
			mContext = context;
			// Stored without the clamping toFilter applies, so unit must be 0 to 12 or the first
			// forwarded call throws IndexOutOfBoundsException.
			mCurrentFilterIndex = unit;
			// Runs after mContext is set because each date filter is given that context.
			createFilterSet();
		}
		@Override
		public void createFilterSet() {
			// Replaces the list made by FilterSet's field initializer; the order of the adds
			// defines the unit numbers that nextFilter and previousFilter step through.
			mFilters = new ArrayList<Type>();
			mFilters.add(new DayFilter(mContext, 0));
			mFilters.add(new DayFilter(mContext, 1));
			mFilters.add(new DayFilter(mContext, 2));
			mFilters.add(new DayFilter(mContext, 3));
			mFilters.add(new DayFilter(mContext, 4));
			mFilters.add(new DayFilter(mContext, 5));
			mFilters.add(new WeekFilter(mContext, 0));
			mFilters.add(new WeekFilter(mContext, 1));
			mFilters.add(new WeekFilter(mContext, 2));
			mFilters.add(new MonthFilter(mContext, 0));
			mFilters.add(new QuarterFilter(mContext, 0));
			mFilters.add(new QuarterFilter(mContext, 1));
			mFilters.add(new YearFilter(mContext, 0));
		}
		
	}
	
	/**
	 * Four location levels: index 0 city, 1 sub_admin, 2 admin, 3 country. These Types get no
	 * Context, and none of them reads one.
	 */
	public class AreaFilter extends FilterSet {
		public AreaFilter(Context context, int unit){
			super();
			mContext = context;
			mCurrentFilterIndex = unit;
			createFilterSet();
		}		
		@Override
			public void createFilterSet() {
				mFilters = new ArrayList<Type>();
				mFilters.add(new CityFilter());	// ByCity
				mFilters.add(new SubAdminFilter()); // ByLocation
				mFilters.add(new AdminFilter());
				mFilters.add(new CountryFilter());  // ByCountry
			}
	}
	
	/**
	 * Holds a single AlbumFilter, so any constructor unit other than 0 fails on first use, and
	 * nextFilter and previousFilter leave the index at 0.
	 */
	public class AlbumFolderFilter extends FilterSet {		
		public AlbumFolderFilter(Context context, int unit){
			super();
			mContext = context;
			mCurrentFilterIndex = unit;
			createFilterSet();
		}		
		@Override
		public void createFilterSet() {		
			mFilters = new ArrayList<Type>();
			mFilters.add(new AlbumFilter(mContext));  // ByAlbum
		}
	}
	
	/**
	 * Being a Type, a set can stand wherever a single filter is used. Its only state is the list
	 * and the current index, and getThumb is not forwarded, so the inherited fixed column index
	 * applies.
	 */
	public abstract class FilterSet extends Type {
		/**
		 * Must be non-empty before any forwarding call, since each one reads element
		 * mCurrentFilterIndex.
		 */
		protected ArrayList<Type> mFilters = new ArrayList<Type>();
		protected int mCurrentFilterIndex = 0;
		public abstract void createFilterSet();

		public String getOrderBy() {
			return mFilters.get(mCurrentFilterIndex).getOrderBy();
		}

		public Object getValue(Cursor cursor) {
			return mFilters.get(mCurrentFilterIndex).getValue(cursor);
		}

		public boolean isSameGroup(Object minValue, Object maxValue) {
			return mFilters.get(mCurrentFilterIndex).isSameGroup(minValue, maxValue);
		}

		public String getName(Object minValue, Object maxValue) {
			return mFilters.get(mCurrentFilterIndex).getName(minValue, maxValue);
		}

		public String getWhereClause(Object minValue, Object maxValue) {
			return mFilters.get(mCurrentFilterIndex).getWhereClause(minValue, maxValue);
		}
		
		/**
		 * Steps toward the end of the list and stops at the last entry instead of wrapping. It
		 * returns the set itself, so the caller keeps the same object and only the current entry
		 * changes.
		 */
		public Type nextFilter() {
			if (mCurrentFilterIndex < mFilters.size() - 1) {
				mCurrentFilterIndex++;
			}
			return this;
		}

		/**
		 * Stops at index 0 instead of wrapping.
		 */
		public Type previousFilter() {
			if (mCurrentFilterIndex > 0) {
				mCurrentFilterIndex--;
			}
			return this;
		}
		
		/**
		 * Clamps instead of throwing: with 13 date filters, toFilter(20) selects 12 and
		 * toFilter(-3) selects 0. An empty list leaves the index at -1.
		 */
		public Type toFilter(int unit) {
			mCurrentFilterIndex = unit;
			if (mCurrentFilterIndex < 0) {
				mCurrentFilterIndex = 0;
			}
			if (mCurrentFilterIndex >= mFilters.size()) {
				mCurrentFilterIndex = mFilters.size() - 1;
			}
			return this;
		}

		public int getNumUnits() {
			return mFilters.size();
		}
	
		public int getCurrentUnit() {
			return mCurrentFilterIndex;
		}
		
		public String getFilterName() {
			return mFilters.get(mCurrentFilterIndex).getFilterName();
		}
		
		public String getPhotoQuery() {
			return mFilters.get(mCurrentFilterIndex).getPhotoQuery();
		}			
	}	

	/**
	 * Subclasses supply the query, its sort column and the per-row key. The defaults treat equal
	 * keys as one group, use the key itself as the name, add no where clause and report one unit
	 * that navigation never changes.
	 */
	public abstract class Type {
		public static final int DATE_TYPE = 0;
		public static final int AREA_TYPE = 1;
		public static final int ALBUM_TYPE = 2;

		/**
		 * The leading space lets it be appended right after a column name.
		 */
		protected static final String DESC = " DESC";
		protected Context mContext;

		public abstract String getOrderBy();
		public abstract Object getValue(Cursor cursor);
		public abstract String getPhotoQuery();

		/**
		 * minValue must not be null, or equals throws NullPointerException. Cursor.getString
		 * returns null for a NULL column, so the location and album keys can be null.
		 */
		public boolean isSameGroup(Object minValue, Object maxValue) { return minValue.equals(maxValue); } 
		/**
		 * The cast means keys of any other type throw ClassCastException; the location filters
		 * inherit this and show the key text itself.
		 */
		public String getName(Object minValue, Object maxValue) { return (String)minValue; }
		public String getWhereClause(Object minValue, Object maxValue) { return null; }
		public Type nextFilter() { return this; }
		public Type previousFilter() { return this; }
		public Type toFilter(int unit) { return this; }
		public int getNumUnits() { return 1; }
		/**
		 * Reads one fixed index whatever projection produced the cursor. thumbnail_url sits at
		 * index 5 in DayFilter's projection, 9 in CityFilter's, 11 in the other location
		 * projections and 7 in AlbumFilter's.
		 */
		public String getThumb(Cursor cursor) { return cursor.getString(DatabaseConnection.THUMBNAIL_COLUMN_INDEX); }
		public int getCurrentUnit() { return 0; }
		public String getFilterName() { return this.toString(); }
	}


	/**
	 * Groups photos into runs of mDistance + 1 days. It also supplies the date query, getOrderBy
	 * and getValue that WeekFilter, MonthFilter, QuarterFilter and YearFilter inherit.
	 */
	public class DayFilter extends Type {		
		private static final String PROJECTION = ("public_level, content, orientation, content_id, date_created, thumbnail_url, facebookId, facebookUrl");
		/**
		 * Position of date_created in PROJECTION, counting from 0; the two must change together.
		 */
		private static final int DATE_CREATED_INDEX = 4;
		/**
		 * Shared scratch calendar: isSameGroup and the WeekFilter methods overwrite year, month
		 * and day on each call before reading it.
		 */
		protected Calendar mCalendar;
		protected int mDistance;
		
		/**
		 * Leaves mContext null, and getFilterName dereferences it, so it must not be called on
		 * instances built this way.
		 */
		public DayFilter() {
			super();
			mCalendar = new GregorianCalendar();
			mDistance = 0;
		}

		public DayFilter(Context context, int distance) {
			super();
			mCalendar = new GregorianCalendar();
			mContext = context;
			mDistance = distance;
		}

		@Override
		public String getOrderBy() {
			StringBuffer orderBy = new StringBuffer("date_created");
			orderBy.append(DESC);
			return orderBy.toString();
		}

		@Override
		public Object getValue(Cursor cursor) {
			// Returns the raw date_created text; the grouping methods then parse its first ten
			// characters as yyyy-MM-dd.
			return cursor.getString(DATE_CREATED_INDEX);
		}
		
		@Override
		public boolean isSameGroup(Object minValue, Object maxValue) {
			String strMinDay = (String)minValue; 
			String strMaxDay = (String)maxValue;			
			
			Calendar mMaxCalendar = new GregorianCalendar();
			// Calendar is lenient by default, so a day past the month end rolls over. Example: min
			// "2020-01-30" with mDistance 1 sets January 32, which becomes February 1. Values must
			// start with "yyyy-MM-dd"; a shorter string throws StringIndexOutOfBoundsException and
			// non-digits throw NumberFormatException. Both are cleared first, so both compare at
			// midnight.
			mCalendar.clear();
			mMaxCalendar.clear();
			mCalendar.set(Integer.parseInt(strMinDay.substring(0, 4)), Integer.parseInt(strMinDay.substring(5, 7)) - 1, Integer.parseInt(strMinDay.substring(8, 10)) + mDistance + 1);
			mMaxCalendar.set(Integer.parseInt(strMaxDay.substring(0, 4)), Integer.parseInt(strMaxDay.substring(5, 7)) - 1, Integer.parseInt(strMaxDay.substring(8, 10)));
			
			// Example with mDistance 0 and min 2020-03-10: mCalendar holds 2020-03-11. A max of
			// 2020-03-10 compares greater and groups, and a max of 2020-03-11 gives 0 and splits.
			// Any max earlier than min also groups.
			int mResult = mCalendar.compareTo(mMaxCalendar);
			
			// true if max day is before min day plus (distance + 1) days
			return (mResult > 0)? true : false;
		}
		
		@Override
		public String getName(Object minValue, Object maxValue) {
			String minMonth = ((String)minValue).substring(5, 7);
			String maxMonth = ((String)maxValue).substring(5, 7);
			
			// Compares only the MM digits and does not check the year; groupType is 0 for the same
			// month and 1 otherwise.
			int groupType = minMonth.equals(maxMonth) ? 0 : 1;
			
			return CommonUtils.getFilterName(mContext, minValue, maxValue, groupType);
		}

		@Override
		public String getWhereClause(Object minValue, Object maxValue) {
			String strMinDay = (String)minValue; 
			String strMaxDay = (String)maxValue;
			
			StringBuffer whereClause = new StringBuffer();
			// Both bounds are inclusive, and date() drops any time part before comparing. Example:
			// min 2020-03-10 and max 2020-03-12 give date(date_created) >= '2020-03-10' and
			// date(date_created) <= '2020-03-12'.
			whereClause.append("date(");
			whereClause.append("date_created");
			whereClause.append(")");
			whereClause.append(" >= '");
			whereClause.append(strMinDay.substring(0, 10));
			whereClause.append("' and ");

			whereClause.append(" date(");
			whereClause.append("date_created");
			whereClause.append(") <= '");
			whereClause.append(strMaxDay.substring(0, 10));
			whereClause.append("'");
			
			return whereClause.toString();
		}
		
		@Override
		public String getFilterName() {
			String strDaytime = "";
			// The shown count is mDistance + 1, so unit 0 reads 1 followed by string_175, and
			// counts above one use string_142.
			if(mDistance > 0) {
				strDaytime = (mDistance + 1)+" "+String.valueOf(mContext.getText(R.string.string_142));
			} else {
				strDaytime = (mDistance + 1)+" "+String.valueOf(mContext.getText(R.string.string_175));
			}
			return strDaytime;
		}
		
		@Override
		public String getPhotoQuery() {
			// Has no where clause and returns every photo newest first; groups come from comparing
			// keys with isSameGroup.
			StringBuffer sql = new StringBuffer();
			sql.append("select ");
			sql.append(PROJECTION);
			sql.append(" from photos ");
			sql.append(" order by date_created desc");
			
			return sql.toString();
		}			
	}
		
	/**
	 * Groups photos into spans of mDistance + 1 Monday-to-Sunday weeks inside a single year.
	 */
	public class WeekFilter extends DayFilter {		
		public WeekFilter() {
			super();
			mDistance = 0;
		}
		public WeekFilter(Context context, int distance) {
			super();
			mContext = context;
			mDistance = distance;
		}

		/**
		 * The week of mCalendar's day as SQLite's strftime %W counts it: weeks begin on Monday, and
		 * the days before the year's first Monday are week 0.
		 */
		private int getSqlWeek() {
			// Example: in a year starting on Sunday, January 1 gives (1 + 6 - 6) / 7 = 0 and
			// Monday January 2 gives (2 + 6 - 0) / 7 = 1. (DAY_OF_WEEK + 5) % 7 maps Sunday 1
			// through Saturday 7 to days since Monday: 6, 0, 1 up to 5.
			return (mCalendar.get(Calendar.DAY_OF_YEAR) + 6
					- (mCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) / 7;
		}
		@Override
		public boolean isSameGroup(Object minValue, Object maxValue) {
			String strMinDay = (String)minValue; 
			String strMaxDay = (String)maxValue;			
			
			int minYear = Integer.parseInt(strMinDay.substring(0, 4));
			int maxYear = Integer.parseInt(strMaxDay.substring(0, 4));							
			
			if(maxYear != minYear) return false; // return false two day are not in the same year 
			
			int minMonth = Integer.parseInt(strMinDay.substring(5, 7)) - 1; // mCalendar count month from 0 
			int maxMonth = Integer.parseInt(strMaxDay.substring(5, 7)) - 1; 
			
			// Weeks are numbered as SQLite's %W numbers them, which getWhereClause selects by. With
			// mDistance 1, weeks 5 and 6 group together, but weeks 5 and 7 do not.
			mCalendar.set(minYear, minMonth, Integer.parseInt(strMinDay.substring(8, 10)));
			int minWeek = getSqlWeek();
			// Argument order matters: a max in an earlier week than min gives a negative span and
			// returns false, whereas DayFilter groups such a pair.
			mCalendar.set(maxYear, maxMonth, Integer.parseInt(strMaxDay.substring(8, 10)));
			int maxWeek = getSqlWeek();
			
			// Week span must not exceed mDistance and months must be at most one apart
			
			return ((maxWeek - minWeek >= 0 ) && (Math.abs(maxMonth - minMonth) >= 0) && (Math.abs(maxMonth - minMonth) <=1) && (maxWeek - minWeek <= mDistance) );
			
		}
		
		@Override
		public String getWhereClause(Object minValue, Object maxValue) {
			String strMinDay = (String)minValue; 
			String strMaxDay = (String)maxValue;
			
			// After set, only the day-of-year and weekday fields are read, so time fields left by
			// earlier calls do not affect the week.
			mCalendar.set(Integer.parseInt(strMinDay.substring(0, 4)), Integer.parseInt(strMinDay.substring(5, 7)) - 1, Integer.parseInt(strMinDay.substring(8, 10)));					
			int minWeek = getSqlWeek();
			String strMinWeek = "0"+minWeek; // Format for compare the strings
			
			mCalendar.set(Integer.parseInt(strMaxDay.substring(0, 4)), Integer.parseInt(strMaxDay.substring(5, 7)) - 1, Integer.parseInt(strMaxDay.substring(8, 10)));
			int maxWeek = getSqlWeek();
			String strMaxWeek = "0"+maxWeek; // Format for compare the strings
							
			StringBuffer whereClause = new StringBuffer();
			// SQLite reads a double-quoted token that names no column as a string literal, so "%Y"
			// acts as the format. Years compare as four-digit text, inclusive at both ends.
			whereClause.append("strftime(\"%Y\", ");
			whereClause.append("date_created");
			whereClause.append(") >= '");
			whereClause.append(strMinDay.substring(0, 4));
			whereClause.append("' and ");
	
			whereClause.append("strftime(\"%Y\", ");
			whereClause.append("date_created");
			whereClause.append(") <= '");
			whereClause.append(strMaxDay.substring(0, 4));			
			whereClause.append("' and ");
						
			// %W yields a two-digit week number, compared against the same week number
			whereClause.append("strftime(\"%W\", ");			
			whereClause.append("date_created");
			whereClause.append(")  >= '");			
			// Keeps the last two characters: week 5 becomes 05, and week 12, padded to 012,
			// becomes 12. This matches %W's zero-padded text, so the string comparison orders like
			// the numbers.
			whereClause.append(strMinWeek.substring(strMinWeek.length() - 2, strMinWeek.length()));	
			whereClause.append("' and ");
						
			whereClause.append("strftime(\"%W\", ");
			whereClause.append("date_created");
			whereClause.append(")  <= '");
			whereClause.append(strMaxWeek.substring(strMaxWeek.length() - 2, strMaxWeek.length()));	
			whereClause.append("'");
					
			return whereClause.toString();
		}
		
		@Override
		public String getFilterName() {
			String strWeektime = "";
			// Count is mDistance + 1, with string_143 above one and string_176 for one.
			if(mDistance >0) {
				strWeektime = (mDistance + 1)+" "+String.valueOf(mContext.getText(R.string.string_143));
			}
			else {
				strWeektime = (mDistance + 1)+" "+String.valueOf(mContext.getText(R.string.string_176));
			}			
			return strWeektime;
		}

	}

	/**
	 * Groups spans of mDistance + 1 calendar months within one year.
	 */
	public class MonthFilter extends DayFilter {
		
		public MonthFilter() {
			super();
			mDistance = 0;
		}

		public MonthFilter(Context context, int distance) {
			super();
			mContext = context;
			mDistance = distance;
		}

		@Override
		public boolean isSameGroup(Object minValue, Object maxValue) {
			
			boolean mIsSameGruop = false;
			String strMinDay = (String)minValue; 
			String strMaxDay = (String)maxValue;			
			
			// Years compare as text, then the month span must be 0 to mDistance. With mDistance 0,
			// 2020-03-01 and 2020-03-31 group, but a max in an earlier month than min does not.
			if(strMinDay.substring(0, 4).equals(strMaxDay.substring(0, 4))) {
				int minMonth = Integer.parseInt(strMinDay.substring(5, 7));
				int maxMonth = Integer.parseInt(strMaxDay.substring(5, 7));
				
				if( (maxMonth - minMonth >= 0)&&(maxMonth - minMonth <= mDistance) ) {
					return true;
				}
			}
			return mIsSameGruop;
		}
		
		@Override
		public String getName(Object minValue, Object maxValue) {
			// Passes groupType 2 whatever the span.
			return CommonUtils.getFilterName(mContext, minValue, maxValue, 2);
		}

		@Override
		public String getWhereClause(Object minValue, Object maxValue) {
			String strMinDay = (String)minValue; 
			String strMaxDay = (String)maxValue;

			StringBuffer whereClause = new StringBuffer();
			// %Y-%m yields zero-padded text such as 2020-03, so comparing it with each key's first
			// seven characters orders correctly and includes both end months.
			whereClause.append("strftime(\"%Y-%m\", ");
			whereClause.append("date_created");
			whereClause.append(") >= '");
			whereClause.append(strMinDay.substring(0, 7));
			whereClause.append("' and ");
			
			whereClause.append(" strftime(\"%Y-%m\", ");
			whereClause.append("date_created");
			whereClause.append(") <= '");
			whereClause.append(strMaxDay.subSequence(0, 7));
			whereClause.append("'");
					
			return whereClause.toString();
		}
		
		@Override
		public String getFilterName() {
			String strMonthtime = "";
			if(mDistance > 0) {
				strMonthtime = (mDistance + 1)+" "+String.valueOf(mContext.getText(R.string.string_144));
			}
			else {
				strMonthtime = (mDistance + 1)+" "+String.valueOf(mContext.getText(R.string.string_177));
			}
			return strMonthtime;
		}
	}

	/**
	 * Groups by fixed periods of (mDistance + 1) * 3 months aligned to January: quarters at
	 * distance 0 and half years at distance 1.
	 */
	public class QuarterFilter extends DayFilter {
		
		private final String QUATER_NAME_EN [] = { "Jan-Mar", "Apr-Jun", "Jul-Sep", "Oct-Dec" };
		private final String QUATER_NAME_JP [] = { "1\ufffd\ufffd-3\ufffd\ufffd", "4\ufffd\ufffd-6\ufffd\ufffd", "7\ufffd\ufffd-9\ufffd\ufffd", "10\ufffd\ufffd-12\ufffd\ufffd"};
		private final String QUARTER_INIT_MONTH []= {"01", "04", "07", "10"};
		
		public QuarterFilter() {
			super();
			mDistance = 0;
		}

		public QuarterFilter(Context context, int distance) {
			super();
			mContext = context;
			mDistance = distance;
		}

		@Override
		public boolean isSameGroup(Object minValue, Object maxValue) {
			boolean mIsSameGruop = false;
			String strMinDay = (String)minValue; 
			String strMaxDay = (String)maxValue;			
						
			if(strMinDay.substring(0, 4).equals(strMaxDay.substring(0, 4))) {
				int minMonth = Integer.parseInt(strMinDay.substring(5, 7)) - 1; // mCalendar count month from 0 
				int maxMonth = Integer.parseInt(strMaxDay.substring(5, 7)) - 1; 
				
				// Example with period 3: May (4) and June (5) both give 1 and group, while March
				// (2) gives 0 and April (3) gives 1 and split. The order of the two keys does not
				// matter here.
				if(minMonth/((mDistance + 1) * 3) == maxMonth/((mDistance + 1) * 3)) {
					mIsSameGruop = true;
				}			
			}
			return mIsSameGruop;
		}
		
		@Override
		public String getName(Object minValue, Object maxValue) {
			// Distance 0 names through CommonUtils with groupType 2; any other distance uses the
			// half-year label.
			return (mDistance == 0)?CommonUtils.getFilterName(mContext, minValue, maxValue, 2):getNameByHalfYear(minValue, maxValue);
		}
		
		/**
		 * Reads only maxValue. Months 1 to 6 pick the first-half string and later months the
		 * second-half string, followed by the year in parentheses. Example: 2020-08-15 yields the
		 * second-half text then (2020).
		 */
		private String getNameByHalfYear(Object minValue, Object maxValue) {
			StringBuffer name = new StringBuffer();
			
			 int maxMonth = Integer.parseInt(((String)maxValue).substring(5, 7));
			 int year = Integer.parseInt(((String)maxValue).substring(0, 4));
			
			 if(maxMonth < 7) { //前半
				name.append(mContext.getText(R.string.string_14_FirstHafl));
			}
			else {
				name.append(mContext.getText(R.string.string_14_EndHafl)); //後半
			}
			name.append("(");
			name.append(year);
			name.append(")");		
			return name.toString();
		}
		
		private String getNameByQuater(Object minValue) {
			int minMonth = Integer.parseInt(((String)minValue).substring(5, 7)) - 1;
			int minQuarter = minMonth/((mDistance + 1) * 3);
			
			StringBuffer strName = new StringBuffer();						
					
			String strMinDay = ((String)minValue).substring(0, 10); 
			
			String name = "";

			if(TextUtils.isEmpty(strMinDay)) {
				name = "";
			}
			else {			
				String[] temps = strMinDay.split("-");
				
				if(temps == null || temps.length != 3) {
					name = "";
				}
				else {
					String subDay = temps[0]+"-"+QUARTER_INIT_MONTH[minQuarter] + "-"+temps[2] ;
					String mstrMinMonth = CommonUtils.convertToSettingDateFormat(subDay, Calendar.MONTH);
					String mstrMaxMonth = CommonUtils.convertToSettingDateFormat(subDay, Calendar.MONTH +1);
					
					strName.append(mstrMinMonth);				
					strName.append("-");			
					strName.append(mstrMaxMonth);
					name = strName.toString();
				}
			}
			return name;
		}

		@Override
		public String getWhereClause(Object minValue, Object maxValue) {
			// Only minValue is read, so the clause selects the whole period that contains it, not
			// a range up to maxValue.
			String strMinDay = (String)minValue; 			
			
			int minMonth = Integer.parseInt(strMinDay.substring(5, 7)) - 1;			
						
			StringBuffer whereClause = new StringBuffer();
			whereClause.append("strftime(\"%Y\", ");
			whereClause.append("date_created");
			whereClause.append(") = '");
			whereClause.append(strMinDay.substring(0, 4));
			
			whereClause.append("' and ");			
			// Subtracting 1 makes SQLite treat text such as 05 as the number 4, and integer
			// division truncates. Example: 2020-05-20 at distance 0 gives strftime("%Y",
			// date_created) = '2020' and ((strftime("%m", date_created) - 1) / 3) = 1, matching
			// the Java minMonth / 3.
			whereClause.append("((strftime(\"%m\", "); 
			whereClause.append("date_created");
			whereClause.append(") - 1) / "); // change month number from 1 to 12 to 0 to 11, prepare to divide by the period length
			whereClause.append((mDistance + 1) * 3);
			whereClause.append(")");			
			whereClause.append(" = "); 
			whereClause.append(minMonth/((mDistance + 1) * 3));
			
			return whereClause.toString();
		}
		
		@Override
		public String getFilterName() {
			// Distance 0 reuses the month string with a fixed count of 3, and distance 1 has its
			// own string. Larger distances fall back to DayFilter's day label, not Type's.
			if(mDistance == 0)
				return "3 "+ mContext.getText(R.string.string_144);
			else if (mDistance == 1)
				return String.valueOf(mContext.getText(R.string.string_146));
			else
				return super.getFilterName();
		}
	}

	
	/**
	 * Groups spans of mDistance + 1 years.
	 */
	public class YearFilter extends DayFilter {		
		public YearFilter() {
			super();
			mDistance = 0;
		}
		public YearFilter(Context context, int distance) {
			super();
			mContext = context;
			mDistance = distance;
		}

		@Override
			public boolean isSameGroup(Object minValue, Object maxValue) {
				String strMinDay = (String)minValue; 
				String strMaxDay = (String)maxValue;
				
				int minYear = Integer.parseInt(strMinDay.substring(0, 4));
				int maxYear = Integer.parseInt(strMaxDay.substring(0, 4));
				
				
				// Example with mDistance 0: 2020-01-05 and 2020-12-31 group, while a max year
				// below the min year never does.
				return ((maxYear - minYear >=0) && (maxYear - minYear <=mDistance) ? true : false);
			}

		@Override
			public String getName(Object minValue, Object maxValue) {
				String strMinYear = ((String)minValue).substring(0, 4); 
				String strMaxYear = ((String)maxValue).substring(0, 4); 
				// A single year shows as is; a span appends the fixed separator string and then
				// the max year.
				StringBuffer strName = new StringBuffer(strMinYear);
				
				if(!strMinYear.equals(strMaxYear)) {
					strName.append("\ufffd`");
					strName.append(strMaxYear);
				}
				return strName.toString();
			}
		@Override
			public String getWhereClause(Object minValue, Object maxValue) {
				String strMinDay = (String)minValue; 
				String strMaxDay = (String)maxValue;			
				
				StringBuffer whereClause = new StringBuffer();
				// Four-digit years compare correctly as text, and both ends are inclusive.
				whereClause.append("strftime(\"%Y\", ");
				whereClause.append("date_created");
				whereClause.append(") >= '");
				whereClause.append(strMinDay.substring(0, 4));
				whereClause.append("' and ");

				whereClause.append("strftime(\"%Y\", ");
				whereClause.append("date_created");
				whereClause.append(") <= '");
				whereClause.append(strMaxDay.subSequence(0, 4));			
				whereClause.append("'");
				
				return whereClause.toString();
			}
		
		@Override
			public String getFilterName() {
				// Uses string_145 for every count, including one.
				return (mDistance + 1)+" "+String.valueOf(mContext.getText(R.string.string_145));
					
			}
	}	

	/**
	 * Groups by exact city value; rows come ordered by city and newest first within each city.
	 */
	public class CityFilter extends Type {
		private static final String PROJECTION =  ("public_level, city, country, admin, sub_admin, content, orientation, content_id, date_created, thumbnail_url, facebookId, facebookUrl");

		/**
		 * Index of city in this PROJECTION. Each location filter lists its columns in a different
		 * order, so each index fits only its own projection.
		 */
		private static final int CITY_INDEX = 1;
		@Override
			public String getOrderBy() {
				StringBuffer orderBy = new StringBuffer("city");
				return orderBy.toString();
			}

		@Override
			public Object getValue(Cursor cursor) { 
				return cursor.getString(CITY_INDEX); 
			}

		@Override
			public String getWhereClause(Object minValue, Object maxValue) {
				StringBuffer whereClause = new StringBuffer("city");
				whereClause.append(" = ");
				// Apostrophes are doubled by escapeSql, and a null key becomes the text 'null'.
				whereClause.append("'"+escapeSql(minValue)+"'");
				return whereClause.toString();
			}
		
		@Override
			public String getFilterName() {
				// Empty name, as the album and other location filters also return.
				return "";
			}
		
		@Override
			public String getPhotoQuery() {
				StringBuffer sql = new StringBuffer();
				sql.append("select ");
				sql.append(PROJECTION);
				sql.append(" from photos ");
				sql.append(" order by city");
				sql.append(", date_created desc ");
				
				return sql.toString();				
			}			
	}

	/**
	 * Same scheme as CityFilter on the sub_admin column, which sits at position 5 of its own
	 * projection.
	 */
	public class SubAdminFilter extends Type {
		private static final String PROJECTION = ("public_level, content, city, country, admin, sub_admin, orientation, content_id, date_created, thumbnail_url, facebookId, facebookUrl");
		private static final int SUB_ADMIN_INDEX = 5;
		@Override
			public String getOrderBy() {
				StringBuffer orderBy = new StringBuffer("sub_admin");
				return orderBy.toString();
			}
		@Override
			public Object getValue(Cursor cursor) {
				return cursor.getString(SUB_ADMIN_INDEX);
			}
		@Override
			public String getWhereClause(Object minValue, Object maxValue) {
				StringBuffer whereClause = new StringBuffer("sub_admin");
				whereClause.append(" = ");
				whereClause.append("'"+escapeSql(minValue)+"'");
				return whereClause.toString();
			}
		
		@Override
			public String getFilterName() {
				return "";
			}
		
		@Override
			public String getPhotoQuery() {
				StringBuffer sql = new StringBuffer();
				sql.append("select ");
				sql.append(PROJECTION);
				sql.append(" from photos ");
				sql.append(" order by sub_admin");
				sql.append(", date_created desc ");
				
				return sql.toString();				
			}			
	}

	/**
	 * Same scheme as CityFilter on the admin column, which sits at position 4 of its own
	 * projection.
	 */
	public class AdminFilter extends Type {
		private static final String PROJECTION ="public_level, content, city, country, admin, sub_admin, orientation, content_id, date_created, thumbnail_url, facebookId, facebookUrl";
		private static final int ADMIN_INDEX = 4;
		@Override
			public String getOrderBy() {
				StringBuffer orderBy = new StringBuffer("admin");
				return orderBy.toString();
			}
		@Override
			public Object getValue(Cursor cursor) {
				return cursor.getString(ADMIN_INDEX);
			}
		@Override
			public String getWhereClause(Object minValue, Object maxValue) {
				StringBuffer whereClause = new StringBuffer("admin");
				whereClause.append(" = ");
				whereClause.append("'"+escapeSql(minValue)+"'");
				return whereClause.toString();
			}
		
		@Override
			public String getFilterName() {
				return "";
			}
		
		@Override
			public String getPhotoQuery() {
				StringBuffer sql = new StringBuffer();
				sql.append("select ");
				sql.append(PROJECTION);
				sql.append(" from photos ");
				sql.append(" order by admin");
				sql.append(", date_created desc ");				
				return sql.toString();				
			}			
	}

	/**
	 * Same scheme as CityFilter on the country column, which sits at position 3 of its own
	 * projection.
	 */
	public class CountryFilter extends Type {
		private static final String PROJECTION ="public_level, content, city, country, admin, sub_admin, orientation, content_id, date_created, thumbnail_url, facebookId, facebookUrl";
		private static final int COUNTRY_INDEX = 3;
		@Override
			public String getOrderBy() {
				StringBuffer orderBy = new StringBuffer("country");
				return orderBy.toString();
			}
		@Override
			public Object getValue(Cursor cursor) {
				return cursor.getString(COUNTRY_INDEX);
			}
		@Override
			public String getWhereClause(Object minValue, Object maxValue) {
				StringBuffer whereClause = new StringBuffer("country");
				whereClause.append(" = ");
				whereClause.append("'"+escapeSql(minValue)+"'");
				return whereClause.toString();
			}
		
		@Override
			public String getFilterName() {
				return "";
			}
		
		@Override
			public String getPhotoQuery() {
				StringBuffer sql = new StringBuffer();
				sql.append("select ");
				sql.append(PROJECTION);
				sql.append(" from photos ");
				sql.append(" order by country");
				sql.append(", date_created desc ");				
				return sql.toString();				
			}			
	}

	/**
	 * Groups photos by the album they belong to and names each group by album title.
	 */
	public class AlbumFilter extends Type {
		private static final String PROJECTION = "a.title, p.public_level, p.album_id, p.content, p.orientation, p.content_id, p.date_created, p.thumbnail_url, p.facebookId, p.facebookUrl";
		private static final int ALBUM_TITLE_INDEX = 0;
		private static final int ALBUM_ID_INDEX = 2;
		/**
		 * Maps album id to title and is filled only by getValue; entries are never removed while
		 * the filter lives.
		 */
		private HashMap<String,String> mAlbumInfo;

		public AlbumFilter(Context context) {
			super();
			mAlbumInfo = new HashMap<String,String>();
			mContext = context;
		}		
		@Override
		public String getOrderBy() {
			StringBuffer orderBy = new StringBuffer("album_id");
			return orderBy.toString();
		}

		@Override
		public Object getValue(Cursor cursor) {
			String albumId = cursor.getString(ALBUM_ID_INDEX);

			// Keeps the first title seen for an id. getName can only name ids this method has
			// already read and returns null for any other.
			if (!mAlbumInfo.containsKey(albumId)) {
				mAlbumInfo.put(albumId, cursor.getString(ALBUM_TITLE_INDEX));
			}
			return albumId;
		}

		@Override
		public String getWhereClause(Object minValue, Object maxValue) {
			StringBuffer whereClause = new StringBuffer("album_id");
			whereClause.append(" = ");
			whereClause.append("'"+escapeSql(minValue)+"'");
			return whereClause.toString();
		}

		@Override
		public String getName(Object minValue, Object maxValue) {
			// maxValue is not read; under the default isSameGroup, every row of a group shares the
			// same id.
			return mAlbumInfo.get(minValue);
		}
		
		@Override
		public String getFilterName() {
			return "";
		}

		@Override
		public String getPhotoQuery() {
			StringBuffer sql = new StringBuffer();
			sql.append("select ");
			sql.append(PROJECTION);
			sql.append(" from albums a, photos p ");
			// An inner join, so photos whose album_id matches no album row are left out. Ordering
			// by title and then id keeps albums that share a title in separate runs.
			sql.append(" where a.content_id = p.album_id  ");
			sql.append(" order by a.title, a.content_id, p.date_created desc  ");
			return sql.toString();
		}	
	}
}
