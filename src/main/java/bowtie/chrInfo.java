package bowtie;

import java.util.ArrayList;

import loci.loci_2;

public class chrInfo {
    String chr;
    int length;
    int[] nt_left_col_start;
    int dollar_row;
    int FM_interval;
    int SA_interval;
    ArrayList<loci_2> N_regions = new ArrayList<loci_2>();

    public chrInfo(String chr, int len, int[] nt_left_col_start, int dollar_row, int FM_interval, int SA_interval) {
        this.chr = chr;
        this.length = len;
        this.nt_left_col_start = nt_left_col_start;
        this.dollar_row = dollar_row;
        this.FM_interval = FM_interval;
        this.SA_interval = SA_interval;
    }

    public int getLen() {
        return length;
    }

    public String getChr() {
        return chr;
    }

    public int[] get_nt_left_col_start() {
        return nt_left_col_start;
    }
}
