package loci;

/**
 * A stretch of a chromosome, 1-based, start and stop inclusive.
 */
public class loci_2 {
    public String chr;
    public int start;
    public int stop;

    public loci_2(String chr, int start, int stop) {
        this.chr = chr;
        this.start = start;
        this.stop = stop;
    }
}
