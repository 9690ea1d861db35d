/*
 * Checks that a fresh start lists the five mission groups first, in a fixed order, on a landscape
 * tablet screen.
 */
package com.alnolin.mindstorms.dddbuilder;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FyscBrowserTest
{
	@Test
	public void startListsTheFiveGroupsInOrder()
	{
		AppDriver driver = new AppDriver(null);
		// Only the first five rows are compared, so rows listed after the groups do not affect the
		// result.
		assertEquals(Arrays.asList("TRACK3R", "SPIK3R", "EV3RSTORM", "R3PTAR", "GRIPP3R"), driver.rows().subList(0, 5));
	}
}
