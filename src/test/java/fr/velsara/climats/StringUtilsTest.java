/*
 * formatTime(3700) must give "1'1'40": 3700 = 3600 + 60 + 40, which is one hour, one minute and
 * forty seconds.
 */
package fr.velsara.climats;

import static org.junit.Assert.assertEquals;

import fr.velsara.climats.utils.StringUtils;

import org.junit.Test;

public class StringUtilsTest {

	@Test public void formatTimeGivesHoursMinutesAndSeconds() {
		assertEquals("1'1'40", StringUtils.formatTime(3700));
	}
}
