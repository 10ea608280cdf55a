package bowtie;

class mini_INDEX {
    // One SA sample and one FM checkpoint (counts of a, c, g, t) every interval rows over the
    // len+1 BWT rows: rows 0, interval, 2*interval, ... up to len.
    int[] SA;
    int[][] FM;

    public mini_INDEX(int len, int SA_interval, int FM_interval) {
        SA = new int[len / SA_interval + 1];
        FM = new int[len / FM_interval + 1][4];
    }

    public void clear() {
        SA = null;
        FM = null;
    }
}
