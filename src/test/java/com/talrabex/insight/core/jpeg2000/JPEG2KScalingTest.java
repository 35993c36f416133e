/*
 * Tests JPEG2KScaling's geometry rules directly. These cover parsing a "{height,width}" target and
 * filling a 0 side from the aspect ratio, choosing the deepest usable resolution level, and
 * mapping or intersecting regions. Each rejection must arrive as JPEG2KException, which
 * assertRejected checks.
 */
package com.talrabex.insight.core.jpeg2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The geometry rules that decoding at a size, a level or a region rests on.
 */
public class JPEG2KScalingTest
{
	/**
	 * Used instead of Runnable, because Runnable cannot throw the checked JPEG2KException.
	 */
	private interface Call
	{
		void run() throws JPEG2KException;
	}

	private static void assertRejected(Call call)
	{
		try
		{
			call.run();
			// fail throws AssertionError, which the catch below does not catch, so a call that is
			// accepted fails the test.
			fail("accepted");
		}
		catch (JPEG2KException expected)
		{
		}
	}

	/**
	 * Compares a single string, so a mismatch shows all four values at once.
	 */
	private static void assertRegion(int x, int y, int width, int height, JPEG2KScaling.RenderedRegion region)
	{
		assertEquals(x + "," + y + " " + width + "x" + height,
				region.x + "," + region.y + " " + region.width + "x" + region.height);
	}

	@Test
	public void parsesAndResolvesDimensions() throws JPEG2KException
	{
		// From 4000x3000, {0,800} keeps width 800 and derives height = 800*3000/4000 = 600. Spaces
		// around the numbers are accepted.
		assertEquals("{600,800}", JPEG2KScaling.parseAndResolve(" { 0 , 800 } ", 4000, 3000).toString());
		assertEquals("{40,60}", JPEG2KScaling.parseAndResolve("{40,0}", 300, 200).toString());
		// The rejected inputs are null, a pair without braces, a negative side, two pairs, both
		// sides 0, and a number too large for an int.
		for (String bad : new String[]{null, "40,60", "{-40,60}", "{40,60},{1,1}", "{0,0}", "{99999999999,1}"})
			assertRejected(() -> JPEG2KScaling.parseAndResolve(bad, 300, 200));
	}

	@Test
	public void selectsDeepestLevelCoveringTarget() throws JPEG2KException
	{
		JPEG2KScaling.Dimensions target = JPEG2KScaling.parseAndResolve("{300,400}", 4000, 3000);
		// A 300x400 target on 4000x3000: level 3 gives 500x375, which still covers it, but level 4
		// gives 250 wide, which is under 400, so 3 is chosen. The last argument caps the level, so
		// the second call returns 2.
		assertEquals(3, JPEG2KScaling.selectLevelReduction(4000, 3000, target, 5));
		assertEquals(2, JPEG2KScaling.selectLevelReduction(4000, 3000, target, 2));
	}

	@Test
	public void mapsRegionOutwardBetweenBounds() throws JPEG2KException
	{
		JPEG2KScaling.RenderedRegion full = new JPEG2KScaling.RenderedRegion(0, 0, 1000, 1000);
		JPEG2KScaling.RenderedRegion reduced = new JPEG2KScaling.RenderedRegion(0, 0, 125, 125);
		// x 10..20 of 1000 scales to 1.25..2.5 of 125. Rounding outward, down then up, gives x 1
		// and width 3 - 1 = 2.
		assertRegion(1, 1, 2, 2, JPEG2KScaling.mapRegionBetweenBounds(
				new JPEG2KScaling.RenderedRegion(10, 10, 10, 10), full, reduced));
	}

	@Test
	public void rejectsRegionsWithoutOverlap()
	{
		// The first rectangle covers x 0 to 9 and the second starts at 10. Touching edges count as
		// no overlap.
		assertRejected(() -> JPEG2KScaling.intersectRegion(new JPEG2KScaling.RenderedRegion(0, 0, 10, 10),
				new JPEG2KScaling.RenderedRegion(10, 0, 10, 10)));
	}

	@Test
	public void mapsDirectRegionToReducedLevel() throws JPEG2KException
	{
		JPEG2KScaling.RenderedRegion bounds = new JPEG2KScaling.RenderedRegion(0, 0, 300, 200);
		// Level 1 halves each side: 300x200 becomes 150x100, and (100,50) 200x100 becomes (50,25)
		// 100x50.
		assertRegion(0, 0, 150, 100, JPEG2KScaling.mapDirectLevelRegion(bounds, bounds, 1));
		assertRegion(50, 25, 100, 50, JPEG2KScaling.mapDirectLevelRegion(
				new JPEG2KScaling.RenderedRegion(100, 50, 200, 100), bounds, 1));
		// 200 + 101 = 301 runs past the 300-wide image at level 0, so the region is rejected.
		assertRejected(() -> JPEG2KScaling.mapDirectLevelRegion(
				new JPEG2KScaling.RenderedRegion(200, 0, 101, 10), bounds, 0));
	}
}
