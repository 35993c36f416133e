/*
 * Converts requested output sizes and regions into JPEG2000 decode parameters using range-checked
 * integer arithmetic. A "{height,width}" string is parsed, and a zero side is filled in from the
 * source aspect ratio. The deepest resolution level whose rounded-up size still covers the target
 * is then chosen, and createDecodePlan packages both with the size decoded at that level. Region
 * helpers check that rectangles end inside int range, reduce them or map them proportionally
 * between coordinate spaces, and intersect them. Resize then scales a decoded image to the target;
 * every failure surfaces as JPEG2KException, and no state is shared between calls.
 */
package com.talrabex.insight.core.jpeg2000;

import com.talrabex.insight.core.image.ImageScaling;

import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Integer geometry and resize helpers for JPEG2000 decoding. All arithmetic is range-checked.
 */
final class JPEG2KScaling {
  /**
   * Accepts digits only, with no sign, plus optional whitespace around the braces, comma and
   * numbers, so negative or fractional sizes fail the match rather than parsing; group 1 is height
   * and group 2 is width.
   */
  private static final Pattern DIMENSIONS_PATTERN =
      Pattern.compile("^\\s*\\{\\s*([0-9]+)\\s*,\\s*([0-9]+)\\s*\\}\\s*$");

  /**
   * Caps any level used as a shift, because 1 << 30 is the largest power of two that still fits a
   * positive int, which keeps the cast in reductionDivisor exact.
   */
  private static final int MAX_SAFE_LEVEL_REDUCTION = 30;

  private JPEG2KScaling() {}

  /**
   * Resolves the requested text to a concrete height and width, filling a zero side from the
   * source aspect ratio. For a source 4000 wide and 3000 high, "{0,800}" gives height 800 * 3000 /
   * 4000 = 600, so the result is {600,800}.
   */
  static Dimensions parseAndResolve(String requestedDimensions, int sourceWidth, int sourceHeight)
      throws JPEG2KException {
    validateSourceDimensions(sourceWidth, sourceHeight);
    if (requestedDimensions == null) {
      throw new JPEG2KException("Dimensions must use {height,width} format");
    }
    Matcher matcher = DIMENSIONS_PATTERN.matcher(requestedDimensions);
    if (!matcher.matches()) {
      throw new JPEG2KException("Dimensions must use {height,width} format");
    }

    // Each value is at most Integer.MAX_VALUE here, so the later product with an int source side
    // stays below 2^62 and cannot overflow a long.
    long height = parseDimension(matcher.group(1));
    long width = parseDimension(matcher.group(2));
    // "{0,0}" leaves no side from which to derive the other.
    if (height == 0L && width == 0L) {
      throw new JPEG2KException("At least one target dimension must be positive");
    }
    if (height == 0L) {
      height = scaleAndRound(width, sourceHeight, sourceWidth);
    } else if (width == 0L) {
      width = scaleAndRound(height, sourceWidth, sourceHeight);
    }
    if (height > Integer.MAX_VALUE || width > Integer.MAX_VALUE) {
      throw new JPEG2KException("Resolved dimensions exceed the supported range");
    }
    return new Dimensions((int) height, (int) width);
  }

  /**
   * Returns the deepest level, up to the ceiling, at which both reduced source sides are still at
   * least the target sides, and stops at the first level that falls short. A 4000 by 3000 source
   * with a 500 by 375 target passes level 3 (500 by 375) but fails level 4 (250 by 188), so 3 is
   * returned.
   */
  static int selectLevelReduction(
      int width, int height, Dimensions target, int maximumLevelReduction) throws JPEG2KException {
    validateSourceDimensions(width, height);
    if (target == null || target.width <= 0 || target.height <= 0) {
      throw new JPEG2KException("Target dimensions must be positive");
    }
    if (maximumLevelReduction < 0) {
      throw new JPEG2KException("Maximum level reduction cannot be negative");
    }
    int ceiling = Math.min(maximumLevelReduction, MAX_SAFE_LEVEL_REDUCTION);
    // reducedDimension never returns less than 1, so the loop would also reach the ceiling here;
    // this shortcut simply skips it.
    if (target.width == 1 && target.height == 1) {
      return ceiling;
    }

    int selected = 0;
    for (int level = 1; level <= ceiling; level++) {
      if (reducedDimension(width, level) >= target.width
          && reducedDimension(height, level) >= target.height) {
        selected = level;
      } else {
        break;
      }
    }
    return selected;
  }

  /**
   * Performs ceiling division by 2^levelReduction, matching a side halved and rounded up at each
   * level: 1000 at level 3 gives (1000 + 7) / 8 = 125, and 1001 gives 126.
   */
  static int reducedDimension(int originalDimension, int levelReduction) throws JPEG2KException {
    if (originalDimension <= 0) {
      throw new JPEG2KException("Source dimension must be positive");
    }
    if (levelReduction < 0) {
      throw new JPEG2KException("Level reduction cannot be negative");
    }
    if (levelReduction == 0) {
      return originalDimension;
    }
    // From 31 upward the divisor is at least 2^31, which exceeds any positive int, so the ceiling
    // is 1 for every valid size.
    if (levelReduction >= 31) {
      return 1;
    }
    long divisor = 1L << levelReduction;
    // The sum is computed in long so that originalDimension + divisor - 1 cannot wrap.
    return (int) ((originalDimension + divisor - 1L) / divisor);
  }

  /**
   * Multiplies a decoded dimension by an expansion factor, rejecting results outside the int range.
   */
  static int expandDimension(int decodedDimension, int expansionFactor) throws JPEG2KException {
    if (decodedDimension <= 0 || expansionFactor <= 0) {
      throw new JPEG2KException("Dimension and expansion factor must be positive");
    }
    // The product of two positive ints always fits a long, so the check below sees the true value.
    long expanded = (long) decodedDimension * expansionFactor;
    if (expanded > Integer.MAX_VALUE) {
      throw new JPEG2KException("Expanded dimension exceeds the supported range");
    }
    return (int) expanded;
  }

  /**
   * Returns 2^levelReduction after proving the reduction is within the supported resolution range.
   */
  static int reductionDivisor(int levelReduction) throws JPEG2KException {
    if (levelReduction < 0 || levelReduction > MAX_SAFE_LEVEL_REDUCTION) {
      throw new JPEG2KException("Level reduction must be between 0 and " + MAX_SAFE_LEVEL_REDUCTION);
    }
    // Levels 0 to 30 give divisors from 1 to 2^30, all of them positive ints.
    return (int) (1L << levelReduction);
  }

  /**
   * Multiplies width by height in long, so a target image's pixel count is proven to fit an int
   * before any scaling is attempted.
   */
  static int checkedPixelArea(int width, int height) throws JPEG2KException {
    if (width <= 0 || height <= 0) {
      throw new JPEG2KException("Image dimensions must be positive");
    }
    long area = (long) width * height;
    if (area > Integer.MAX_VALUE) {
      throw new JPEG2KException("Image pixel area exceeds the supported range");
    }
    return (int) area;
  }

  /**
   * Scales a level-zero coordinate by the expansion factor and divides it by the reduction divisor.
   */
  static int scalePosition(int originalPosition, int expansionFactor, int levelReduction)
      throws JPEG2KException {
    if (expansionFactor <= 0) {
      throw new JPEG2KException("Expansion factor must be positive");
    }
    long divisor = reductionDivisor(levelReduction);
    // With expansionFactor 1, expansionFactor / divisor is 0 in long division and (0 - 1) / 2
    // truncates to 0, so the result is just originalPosition / divisor truncated toward zero: 100
    // at level 2 gives 25. With factor 8 at level 1 it is 100 * 8 / 2 - (4 - 1) / 2 = 400 - 1 =
    // 399.
    long position =
        (long) originalPosition * expansionFactor / divisor - ((expansionFactor / divisor) - 1L) / 2L;
    if (position < Integer.MIN_VALUE || position > Integer.MAX_VALUE) {
      throw new JPEG2KException("Scaled position exceeds the supported range");
    }
    return (int) position;
  }

    /**
     * Reduces the full level-zero rectangle to the chosen level by dividing the origin with
     * truncation and each size with ceiling rounding, so origin 5 and width 10 at level 1 become
     * origin 2 and width 5.
     */
    static RenderedRegion selectedResolutionBounds(
      RenderedRegion fullLevelZeroBounds, int levelReduction) throws JPEG2KException {
    if (fullLevelZeroBounds == null) {
      throw new JPEG2KException("Level-zero bounds cannot be null");
    }
    // Called only for its range check, so an out-of-range level fails before any field is scaled.
    reductionDivisor(levelReduction);
    // Horizontal and vertical level reductions are applied independently.
    return new RenderedRegion(
        scalePosition(fullLevelZeroBounds.x, 1, levelReduction),
        scalePosition(fullLevelZeroBounds.y, 1, levelReduction),
        reducedDimension(fullLevelZeroBounds.width, levelReduction),
        reducedDimension(fullLevelZeroBounds.height, levelReduction));
  }

    /**
     * Reduces a requested level-zero region with the same rounding used for the bounds, and
     * rejects it unless it still lies within the reduced bounds; the result is in selected-level
     * coordinates.
     */
    static RenderedRegion mapDirectLevelRegion(
            RenderedRegion requestedRegion,
            RenderedRegion fullLevelZeroBounds,
            int levelReduction) throws JPEG2KException {
        if (requestedRegion == null || fullLevelZeroBounds == null) {
            throw new JPEG2KException("Rendered regions cannot be null");
        }
        reductionDivisor(levelReduction);
        // Validates the requested sizes and endpoints before reduction, so a non-positive size or
        // an end beyond int range fails with its own message.
        checkedEndpoint(requestedRegion.x, requestedRegion.width);
        checkedEndpoint(requestedRegion.y, requestedRegion.height);
        RenderedRegion selectedBounds = selectedResolutionBounds(fullLevelZeroBounds, levelReduction);
        // The origin and the size are both reduced to the selected resolution; the result must
        // lie within the selected resolution bounds.
        RenderedRegion canonicalRegion = new RenderedRegion(
                scalePosition(requestedRegion.x, 1, levelReduction),
                scalePosition(requestedRegion.y, 1, levelReduction),
                reducedDimension(requestedRegion.width, levelReduction),
                reducedDimension(requestedRegion.height, levelReduction));
        long canonicalRight = checkedEndpoint(canonicalRegion.x, canonicalRegion.width);
        long canonicalBottom = checkedEndpoint(canonicalRegion.y, canonicalRegion.height);
        long selectedRight = checkedEndpoint(selectedBounds.x, selectedBounds.width);
        long selectedBottom = checkedEndpoint(selectedBounds.y, selectedBounds.height);
        if (canonicalRegion.x < selectedBounds.x
                || canonicalRegion.y < selectedBounds.y
                || canonicalRight > selectedRight
                || canonicalBottom > selectedBottom) {
            throw new JPEG2KException("Rendered region is outside selected resolution bounds");
        }
        return canonicalRegion;
    }

  /**
   * Computes the overlap of two rectangles from the later origin and the earlier exclusive end on
   * each axis. Regions at x 0 width 100 and x 40 width 100 give x 40 width 60, while touching or
   * disjoint rectangles throw instead of returning an empty region.
   */
  static RenderedRegion intersectRegion(RenderedRegion regionOfInterest, RenderedRegion crop)
      throws JPEG2KException {
    if (regionOfInterest == null || crop == null) {
      throw new JPEG2KException("Rendered regions cannot be null");
    }
    long regionRight = checkedEndpoint(regionOfInterest.x, regionOfInterest.width);
    long regionBottom = checkedEndpoint(regionOfInterest.y, regionOfInterest.height);
    long cropRight = checkedEndpoint(crop.x, crop.width);
    long cropBottom = checkedEndpoint(crop.y, crop.height);

    int x = Math.max(regionOfInterest.x, crop.x);
    int y = Math.max(regionOfInterest.y, crop.y);
    long right = Math.min(regionRight, cropRight);
    long bottom = Math.min(regionBottom, cropBottom);
    if (right > x && bottom > y) {
      return new RenderedRegion(x, y, (int) (right - x), (int) (bottom - y));
    }
    throw new JPEG2KException("Rendered regions do not have a positive intersection");
  }

    /**
     * Maps a rectangle proportionally from one coordinate space to another, one axis at a time
     * through mapAxis. The region must first lie inside sourceBounds, which keeps the offsets
     * handed to mapAxis non-negative.
     */
    static RenderedRegion mapRegionBetweenBounds(
            RenderedRegion region,
            RenderedRegion sourceBounds,
            RenderedRegion destinationBounds) throws JPEG2KException {
        if (region == null || sourceBounds == null || destinationBounds == null) {
            throw new JPEG2KException("Rendered regions cannot be null");
        }
        long regionRight = checkedEndpoint(region.x, region.width);
        long regionBottom = checkedEndpoint(region.y, region.height);
        long sourceRight = checkedEndpoint(sourceBounds.x, sourceBounds.width);
        long sourceBottom = checkedEndpoint(sourceBounds.y, sourceBounds.height);
        checkedEndpoint(destinationBounds.x, destinationBounds.width);
        checkedEndpoint(destinationBounds.y, destinationBounds.height);
        if (region.x < sourceBounds.x
                || region.y < sourceBounds.y
                || regionRight > sourceRight
                || regionBottom > sourceBottom) {
            throw new JPEG2KException("Rendered region is outside source bounds");
        }

        long[] x = mapAxis(
                region.x,
                regionRight,
                sourceBounds.x,
                sourceBounds.width,
                destinationBounds.x,
                destinationBounds.width);
        long[] y = mapAxis(
                region.y,
                regionBottom,
                sourceBounds.y,
                sourceBounds.height,
                destinationBounds.y,
                destinationBounds.height);
        // Because mapAxis rounds the start down and the end up, the mapped width is at least 1 for
        // in-bounds input; the check still guards the int casts below.
        long width = x[1] - x[0];
        long height = y[1] - y[0];
        if (width <= 0 || height <= 0 || width > Integer.MAX_VALUE || height > Integer.MAX_VALUE) {
            throw new JPEG2KException("Mapped rendered region dimensions are invalid");
        }
        return new RenderedRegion((int) x[0], (int) y[0], (int) width, (int) height);
    }

    /**
     * Builds the reduced bounds the same way selectedResolutionBounds does, then maps the region
     * into them proportionally, whereas mapDirectLevelRegion reduces the region's own fields.
     */
    static RenderedRegion reduceRegion(
            RenderedRegion fullLevelZeroRegion,
            RenderedRegion fullLevelZeroBounds,
            int levelReduction) throws JPEG2KException {
        if (fullLevelZeroRegion == null || fullLevelZeroBounds == null) {
            throw new JPEG2KException("Rendered regions cannot be null");
        }
        int destinationX = scalePosition(fullLevelZeroBounds.x, 1, levelReduction);
        int destinationY = scalePosition(fullLevelZeroBounds.y, 1, levelReduction);
        RenderedRegion destinationBounds = new RenderedRegion(
                destinationX,
                destinationY,
                reducedDimension(fullLevelZeroBounds.width, levelReduction),
                reducedDimension(fullLevelZeroBounds.height, levelReduction));
        return mapRegionBetweenBounds(fullLevelZeroRegion, fullLevelZeroBounds, destinationBounds);
    }

  /**
   * Returns whether the decoded size covers the requested size on both axes, capped at the native
   * size.
   */
  static boolean decodeMeetsRequiredDetail(
      int decodedWidth,
      int decodedHeight,
      Dimensions requestedDimensions,
      int nativeWidth,
      int nativeHeight)
      throws JPEG2KException {
    if (decodedWidth <= 0
        || decodedHeight <= 0
        || nativeWidth <= 0
        || nativeHeight <= 0
        || requestedDimensions == null
        || requestedDimensions.width <= 0
        || requestedDimensions.height <= 0) {
      throw new JPEG2KException("Decode, target, and native dimensions must be positive");
    }
    // Capping at the native size means a request larger than the image is met by a full-resolution
    // decode: native 1000 by 800, requested 2000 by 1600 and decoded 1000 by 800 returns true.
    return decodedWidth >= Math.min(requestedDimensions.width, nativeWidth)
        && decodedHeight >= Math.min(requestedDimensions.height, nativeHeight);
  }

  /**
   * Parses the request, selects the level reduction for it, and records the size the source takes
   * at that level, which is the size a decode at that level yields before resizing.
   */
  static DecodePlan createDecodePlan(
      String requestedDimensions,
      int sourceWidth,
      int sourceHeight,
      int maximumLevelReduction)
      throws JPEG2KException {
    Dimensions target = parseAndResolve(requestedDimensions, sourceWidth, sourceHeight);
    int levelReduction =
        selectLevelReduction(sourceWidth, sourceHeight, target, maximumLevelReduction);
    return new DecodePlan(
        target,
        levelReduction,
        reducedDimension(sourceWidth, levelReduction),
        reducedDimension(sourceHeight, levelReduction));
  }

  /**
   * Resizes the image to the target dimensions, returning it unchanged when it already matches.
   */
  static BufferedImage resize(BufferedImage source, Dimensions target) throws JPEG2KException {
    // A null source returns null rather than throwing, and the target is validated only when the
    // source is non-null.
    if (source == null) {
      return null;
    }
    if (target == null || target.width <= 0 || target.height <= 0) {
      throw new JPEG2KException("Target dimensions must be positive");
    }
    // Returns the same instance, not a copy, when no scaling is needed.
    if (source.getWidth() == target.width && source.getHeight() == target.height) {
      return source;
    }
    // Rejects targets whose pixel count exceeds int range before any scaling work begins.
    checkedPixelArea(target.width, target.height);
    try {
      return ImageScaling.resize(source, target.width, target.height);
    } catch (IllegalArgumentException exception) {
      throw new JPEG2KException(exception.getMessage());
    }
  }

  /**
   * The pattern admits only digits, so a NumberFormatException can arise only for values too long
   * for a long; both that case and values beyond int range give the same message.
   */
  private static long parseDimension(String text) throws JPEG2KException {
    try {
      long value = Long.parseLong(text);
      if (value > Integer.MAX_VALUE) {
        throw new JPEG2KException("Dimension exceeds the supported range");
      }
      return value;
    } catch (NumberFormatException exception) {
      throw new JPEG2KException("Dimension exceeds the supported range");
    }
  }

  /**
   * Computes value * multiplier / divisor rounded half up, with a floor of 1 so that a very thin
   * aspect ratio never yields a zero side: 5 * 1 / 3 is 1 remainder 2, and since 2 * 2 >= 3 the
   * result rounds to 2.
   */
  private static long scaleAndRound(long value, int multiplier, int divisor)
      throws JPEG2KException {
    long product = value * multiplier;
    long rounded = Math.max(1L, product / divisor + ((product % divisor) * 2L >= divisor ? 1L : 0L));
    if (rounded > Integer.MAX_VALUE) {
      throw new JPEG2KException("Resolved dimension exceeds the supported range");
    }
    return rounded;
  }

  /**
   * Returns the exclusive end origin + size in long, rejecting non-positive sizes and ends outside
   * int range; callers use it both for validation and for the end value.
   */
  private static long checkedEndpoint(int origin, int size) throws JPEG2KException {
    if (size <= 0) {
      throw new JPEG2KException("Rendered region dimensions must be positive");
    }
    long endpoint = (long) origin + size;
    if (endpoint < Integer.MIN_VALUE || endpoint > Integer.MAX_VALUE) {
      throw new JPEG2KException("Rendered region endpoint exceeds the supported range");
    }
    return endpoint;
  }

    /**
     * Maps the half-open range from start to end on the source axis onto the destination axis,
     * flooring the start and taking the ceiling of the end so the mapped range covers the whole
     * source range. For 10 to 30 on a 100-wide source mapped to a 25-wide destination at origin 0,
     * the start is 250 / 100 = 2 and the end is 750 / 100 = 7 plus 1 for the remainder, giving 2
     * to 8.
     */
    private static long[] mapAxis(
            long start,
            long end,
            int sourceOrigin,
            int sourceSize,
            int destinationOrigin,
            int destinationSize) throws JPEG2KException {
        // Exact arithmetic turns any long overflow into a JPEG2KException instead of a silently
        // wrapped value.
        try {
            long mappedStart = Math.addExact(
                    destinationOrigin,
                    Math.multiplyExact(start - sourceOrigin, destinationSize) / sourceSize);
            long ceilingNumerator = Math.multiplyExact(end - sourceOrigin, destinationSize);
            long mappedEnd = Math.addExact(destinationOrigin, ceilingNumerator / sourceSize);
            if (ceilingNumerator % sourceSize != 0L) {
                mappedEnd = Math.addExact(mappedEnd, 1L);
            }
            if (mappedStart < Integer.MIN_VALUE
                    || mappedStart > Integer.MAX_VALUE
                    || mappedEnd < Integer.MIN_VALUE
                    || mappedEnd > Integer.MAX_VALUE) {
                throw new JPEG2KException("Mapped rendered region endpoint exceeds the supported range");
            }
            return new long[]{mappedStart, mappedEnd};
        } catch (ArithmeticException exception) {
            throw new JPEG2KException("Mapped rendered region arithmetic overflow");
        }
    }

  private static void validateSourceDimensions(int width, int height) throws JPEG2KException {
    if (width <= 0 || height <= 0) {
      throw new JPEG2KException("Source dimensions must be positive");
    }
  }

  /**
   * Height precedes width, matching the "{height,width}" text, and toString writes the same form.
   * In this file only parseAndResolve builds instances, always with both sides positive.
   */
  static final class Dimensions {
    final int height;
    final int width;

    private Dimensions(int height, int width) {
      this.height = height;
      this.width = width;
    }

    @Override
    public String toString() {
      return "{" + height + "," + width + "}";
    }
  }

  /**
   * Holds the output of createDecodePlan: decodedWidth and decodedHeight are the source sides
   * reduced by levelReduction, and target is the size resize should produce afterwards.
   */
  static final class DecodePlan {
    final Dimensions target;
    final int levelReduction;
    final int decodedWidth;
    final int decodedHeight;

    private DecodePlan(Dimensions target, int levelReduction, int decodedWidth, int decodedHeight) {
      this.target = target;
      this.levelReduction = levelReduction;
      this.decodedWidth = decodedWidth;
      this.decodedHeight = decodedHeight;
    }
  }

  /**
   * Represents a rectangle with exclusive ends at x + width and y + height. The constructor does
   * not validate its arguments, so the methods here check each region through checkedEndpoint or
   * the size checks in reducedDimension.
   */
  static final class RenderedRegion {
    final int x;
    final int y;
    final int width;
    final int height;

    RenderedRegion(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }
}
