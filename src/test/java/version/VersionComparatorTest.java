package version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Dotted versions compare segment by segment; a missing segment counts as 0. */
public class VersionComparatorTest {
    @Test
    public void dottedVersionsCompareBySegment() {
        // The first segment decides: 1 < 2, even though 10 > 1.
        assertTrue(VersionComparator.Companion.compare("1.10", "2.1") < 0);
        assertTrue(VersionComparator.Companion.compare("1.2", "1.2.1") < 0);
        assertEquals(0, (int) VersionComparator.Companion.compare("1.2", "1.2.0"));
    }
}
