package loci;

import java.util.Comparator;

/**
 * Orders stretches by chromosome, then by position; two stretches that overlap compare equal.
 * Strand is not looked at.
 */
public class cmp_overlap_without_strand implements Comparator<loci_2> {
    @Override
    public int compare(loci_2 a, loci_2 b) {
        int cmp_chr = a.chr.compareTo(b.chr);
        if (cmp_chr != 0) {
            return cmp_chr;
        }
        if (a.stop < b.start) {
            return -1;
        }
        if (a.start > b.stop) {
            return 1;
        }
        return 0;
    }
}
