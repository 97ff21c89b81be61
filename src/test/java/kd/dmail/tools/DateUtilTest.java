/*
 * Checks that DateUtil.isInWeek, given an ISO date string, accepts Monday through Sunday of the
 * current week and rejects the day before and the day after.
 */
package kd.dmail.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class DateUtilTest {

	@Test
	void isInWeekFromMondayToSunday() {
		LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
		assertTrue(DateUtil.isInWeek(monday.toString()));
		assertTrue(DateUtil.isInWeek(monday.plusDays(6).toString()));
		assertFalse(DateUtil.isInWeek(monday.minusDays(1).toString()));
		assertFalse(DateUtil.isInWeek(monday.plusDays(7).toString()));
	}
}
