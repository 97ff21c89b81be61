/*
 * Date helpers that format the current time with a caller-supplied pattern and test whether a
 * yyyy-MM-dd string falls in the current Monday-to-Sunday week.
 */
package kd.dmail.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtil {

	/**
	 * 当前日期
	 * @param format 格式例如：yyyyMMdd,yyyy-MM-dd,yyyy/MM/dd
	 * @return
	 */
	public static String getNowTime(String format) {
		String time="";
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.CHINA);
		Calendar calendar = Calendar.getInstance();
		time = df.format(calendar.getTime());
		return time;
	}
	
	public static boolean isInWeek(String date) {
		//周一为第一天：
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// With Monday as day 0, a Wednesday (DAY_OF_WEEK 4) gives 2 days back to Monday, and a
		// Sunday (1) gives -1, which becomes 6.
		int day_of_week = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		if(day_of_week < 0)
			day_of_week += 7;
		cal.add(Calendar.DATE, -day_of_week);
		String startDate = df.format(cal.getTime());
		// Adding 6 to Monday gives Sunday, so the range covers seven days inclusive.
		cal.add(Calendar.DATE, 6);
		String endDate = df.format(cal.getTime());
		System.out.println("----"+startDate);
		// Plain string comparison orders correctly only because both sides are zero-padded
		// yyyy-MM-dd, so input in any other form gives wrong answers.
		if(date.compareTo(endDate)<=0&&date.compareTo(startDate)>=0)
			return true;
		else
			return false;
	}
	
	public static void main(String[] args) {
		System.out.println(isInWeek("2014-02-24"));
	}
}
