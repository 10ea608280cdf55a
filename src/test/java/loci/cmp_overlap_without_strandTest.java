package loci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class cmp_overlap_without_strandTest {
    // N runs of chr1 as load_profile lists them, searched the way isOverlapN_region does.
    ArrayList<loci_2> N_regions = new ArrayList<loci_2>(Arrays.asList(new loci_2("chr1", 10, 19), new loci_2("chr1", 40, 40)));

    private int search(String chr, int start, int stop) {
        return Collections.binarySearch(N_regions, new loci_2(chr, start, stop), new cmp_overlap_without_strand());
    }

    @Test
    public void overlapIsFoundAndNeighboursAreNot() {
        assertEquals(0, search("chr1", 5, 10));
        assertEquals(0, search("chr1", 19, 25));
        assertEquals(1, search("chr1", 38, 42));
        assertEquals(0, search("chr1", 12, 14));
        assertTrue(search("chr1", 1, 9) < 0);
        assertTrue(search("chr1", 20, 39) < 0);
        assertTrue(search("chr1", 41, 50) < 0);
        assertTrue(search("chr2", 10, 19) < 0);
    }
}
