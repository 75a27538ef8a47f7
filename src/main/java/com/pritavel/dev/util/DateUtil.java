/*
 * Builds date and time strings from the system clock in the default zone. It covers now, a file's
 * modification time, the bounds of the current week, month, quarter and year, the previous month
 * and year, and a few fixed offsets. Each method reads the clock on its own. So a date and a time
 * fetched in two calls around midnight can belong to different days.
 */
package com.pritavel.dev.util;

import java.io.File;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

/**
 * Dates as zero-padded "yyyy-MM-dd" and times as "HH:mm:ss", so that they compare as strings.
 */
public class DateUtil {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

	public static String getNowDate() {
		// LocalDate.toString gives the zero-padded year-month-day form for four-digit years.
		return LocalDate.now().toString();
	}

	public static String getNowTime() {
		return LocalTime.now().format(TIME);
	}

	public static String getModDate(File file) {
		return modified(file).toLocalDate().toString();
	}

	public static String getModTime(File file) {
		return modified(file).format(TIME);
	}

	/** Monday of this week */
	public static String getCurrentWeekStartDate() {
		// previousOrSame returns today itself when today is Monday.
		return LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();
	}

	/** Sunday of this week */
	public static String getCurrentWeekEndDate() {
		return LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).toString();
	}

	public static String getMonthStartDate() {
		return LocalDate.now().withDayOfMonth(1).toString();
	}

	public static String getMonthEndDate() {
		return LocalDate.now().with(TemporalAdjusters.lastDayOfMonth()).toString();
	}

	public static String getCurrentQuarterStartDate() {
		LocalDate now = LocalDate.now();
		// For month 8, (8 - 1) / 3 * 3 + 1 = 7, so the quarter starts in month 7. Months 1, 4, 7
		// and 10 map to themselves.
		int firstMonth = (now.getMonthValue() - 1) / 3 * 3 + 1;
		return LocalDate.of(now.getYear(), firstMonth, 1).toString();
	}

	public static String getCurrentQuarterEndDate() {
		LocalDate start = LocalDate.parse(getCurrentQuarterStartDate());
		// A start in month 7 plus three months is the first of month 10, and minus one day that is
		// the last day of month 9. Month lengths need no table.
		return start.plusMonths(3).minusDays(1).toString();
	}

	public static String getYearStartDate() {
		return LocalDate.now().withDayOfYear(1).toString();
	}

	public static String getYearEndDate() {
		return LocalDate.now().with(TemporalAdjusters.lastDayOfYear()).toString();
	}

	public static String getLastMonthStartDate() {
		// In month 1, minusMonths rolls back to month 12 of the previous year before the day is
		// set to 1.
		return LocalDate.now().minusMonths(1).withDayOfMonth(1).toString();
	}

	public static String getLastMonthEndDate() {
		// The day before the first of this month is the last day of the previous month, whatever
		// its length.
		return LocalDate.now().withDayOfMonth(1).minusDays(1).toString();
	}

	public static String getLastYearFirstDay() {
		return LocalDate.now().minusYears(1).withDayOfYear(1).toString();
	}

	public static String getLastYearLastDay() {
		return LocalDate.now().withDayOfYear(1).minusDays(1).toString();
	}

	public static String oneDayLaterDate() {
		return LocalDate.now().plusDays(1).toString();
	}

	public static String threeDayBeforeDate() {
		return LocalDate.now().minusDays(3).toString();
	}

	public static String oneHourBeforeTime() {
		// Wraps around midnight without changing any date: at 00:30 this gives 23:30.
		return LocalTime.now().minusHours(1).format(TIME);
	}

	private static LocalDateTime modified(File file) {
		// File.lastModified returns 0 for a missing file, so such a file reports the epoch instant
		// in the local zone.
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
	}
}
