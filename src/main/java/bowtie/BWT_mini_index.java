/*
 * Answers exact-match and sequence-extraction queries against per-chromosome FM indexes stored
 * under an assembly directory. The constructor reads FM_profile.idx into chrInfo entries.
 * load_chrom or load_all_chrom must then run to bring each chromosome's sampled suffix array and
 * occurrence checkpoints into memory, while its packed BWT stays in a RandomAccessFile.
 * BWA_query_chrom runs backward search on a query and its reverse complement, then LF-walks each
 * hit to a sampled row to find its position. BWA_seq_chrom LF-walks backward to rebuild reference
 * text. Both count occurrences by adding a checkpoint value to characters read from disk.
 */
package bowtie;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import loci.cmp_overlap_without_strand;
import loci.loci_2;

public class BWT_mini_index {
    /**
     * Position in this string is the 2-bit code of a nucleotide (a=0, c=1, g=2, t=3) and also the
     * column used in FM and nt_left_col_start.
     */
    String DNA = "acgt";
    String assembly;
    ArrayList<chrInfo> chrList = new ArrayList<chrInfo>();
    BufferedWriter bw_FM_profile;
    /**
     * Parallel to chrList: slot i holds chromosome i's loaded index, or null until load_chrom runs
     * for it.
     */
    mini_INDEX[] index;
    /**
     * Parallel to chrList: open handle on each chromosome's packed BWT file, read on demand by the
     * BWT scanning methods.
     */
    RandomAccessFile[] idx_randomAccessFile;

    String whole_chr_seq;

    public BWT_mini_index(String ss_assembly) throws IOException {
        assembly = ss_assembly;
        load_profile();

    }

    /**
     * Each chromosome block is a name line followed by tab-separated lines whose field 0 is a
     * label: length, the four left-column start rows, the '$' row, FM and SA intervals, then a
     * region count and that many start/stop lines. A truncated block makes readLine return null
     * and split throw.
     */
    private void load_profile() throws FileNotFoundException, IOException {
        chrList.clear();
        BufferedReader br = new BufferedReader(new FileReader(assembly + "/FM_profile.idx"), 4 * 1024 * 1024);
        String line, chr, strarray[];
        while ((line = br.readLine()) != null) {
            chr = line;
            line = br.readLine(); // level2: len
            strarray = line.split("\t");
            int len = Integer.parseInt(strarray[1]);
            line = br.readLine(); // level2: left_col_nt_start
            strarray = line.split("\t");
            int nt_left_col_start[] = {Integer.parseInt(strarray[1]), Integer.parseInt(strarray[2]), Integer.parseInt(strarray[3]), Integer.parseInt(strarray[4])};
            line = br.readLine(); // level2: dollar_row
            strarray = line.split("\t");
            int dollar_row = Integer.parseInt(strarray[1]);
            line = br.readLine(); // level2: FM_interval, SA_interval
            strarray = line.split("\t");
            int FM_interval = Integer.parseInt(strarray[1]);
            int SA_interval = Integer.parseInt(strarray[2]);
            chrInfo ci = new chrInfo(chr, len, nt_left_col_start, dollar_row, FM_interval, SA_interval);
            line = br.readLine(); // N-info level2: numRegion
            strarray = line.split("\t");
            int numRegion = Integer.parseInt(strarray[1]);
            for (int i = 0; i < numRegion; i++) {
                line = br.readLine();
                strarray = line.split("\t");
                ci.N_regions.add(new loci_2(chr, Integer.parseInt(strarray[0]), Integer.parseInt(strarray[1])));
            }
            chrList.add(ci);
        }
        br.close();
        // Sized only after every block is read, so both arrays line up with chrList indices.
        index = new mini_INDEX[chrList.size()];
        idx_randomAccessFile = new RandomAccessFile[chrList.size()];
    }

    public void load_all_chrom() throws IOException {
        for (int chr_no = 0; chr_no < chrList.size(); chr_no++) {
            load_chrom(chrList.get(chr_no).chr, false);
        }

    }

    public void load_chrom(String chr_name, boolean saving_memory) throws IOException {
        int chr_no = chr_name2no(chr_name);
        if (chr_no == -1) {
            System.out.println("chrosome name does not exist");
            return;
        }
        // Drops every loaded index and closes every BWT handle, including this chromosome's, so at
        // most one chromosome stays in memory.
        if (saving_memory) {
            for (int i = 0; i < chrList.size(); i++) {
                index[i] = null;
                if (idx_randomAccessFile[i] != null) {
                    idx_randomAccessFile[i].close();
                    idx_randomAccessFile[i] = null;
                }
            }
        }
        // Reloading a chromosome closes its previous handle before a new one replaces it.
        if (idx_randomAccessFile[chr_no] != null) {
            idx_randomAccessFile[chr_no].close();
        }

        index[chr_no] = new mini_INDEX(chrList.get(chr_no).length, chrList.get(chr_no).SA_interval, chrList.get(chr_no).FM_interval);

        // the bwt itself stays on disk and is read on demand
        idx_randomAccessFile[chr_no] = new RandomAccessFile(new File(assembly + "/" + "bwt." + chrList.get(chr_no).chr + ".idx"), "r");
        //SA load
        FileInputStream fis_SA = new FileInputStream(assembly + "/" + "SA." + chrList.get(chr_no).chr + ".idx");
        // Values are read as big-endian 4-byte ints, exactly SA.length of them, so the file must
        // hold at least that many.
        DataInputStream dis_SA = new DataInputStream(fis_SA);
        for (int i = 0; i < index[chr_no].SA.length; i++) {
            index[chr_no].SA[i] = dis_SA.readInt();
        }
        dis_SA.close();

        //FM load
        FileInputStream fis_FM = new FileInputStream(assembly + "/" + "FM." + chrList.get(chr_no).chr + ".idx");
        DataInputStream dis_FM = new DataInputStream(fis_FM);
        // FM is filled row by row; row k is the checkpoint for BWT row k * FM_interval.
        for (int row_no = 0; row_no < index[chr_no].FM.length; row_no++) {
            for (int col_no = 0; col_no < index[chr_no].FM[row_no].length; col_no++) {
                index[chr_no].FM[row_no][col_no] = dis_FM.readInt();
            }
        }
        dis_FM.close();

    }
    
    

    /**
     * Case-insensitive linear search; -1 signals an unknown name to callers.
     */
    private int chr_name2no(String chr_name) {
        for (int chr_no = 0; chr_no < chrList.size(); chr_no++) {
            if (chrList.get(chr_no).chr.equalsIgnoreCase(chr_name)) {
                return chr_no;
            }
        }
        return -1; // does not exist
    }

    /**
     * Unpacks four 2-bit codes, high bits first; the mask 3 also removes the sign extension that
     * >> gives a negative byte. Example: byte 0b00011011 gives "acgt".
     */
    private String byte2nt(byte b) {
        String result = Character.toString(DNA.charAt((b >> 6) & Byte.parseByte("00000011", 2)));
        result += Character.toString(DNA.charAt((b >> 4) & Byte.parseByte("00000011", 2)));
        result += Character.toString(DNA.charAt((b >> 2) & Byte.parseByte("00000011", 2)));
        result += Character.toString(DNA.charAt(b & Byte.parseByte("00000011", 2)));
        return result;
    }

    /**
     * Rebuilds the reference text by LF-walking backwards from the nearest sampled suffix past
     * loci_stop. The chromosome name must exist, since chr_no is not checked for -1 here. A
     * loci_stop beyond the chromosome's end gives an empty string.
     */
    public String BWA_seq_chrom(String chr_name, String strand, int loci_start, int loci_stop) throws IOException {
        String result = "";
        int chr_no = chr_name2no(chr_name);
        int[] nt_left_col_start = chrList.get(chr_no).get_nt_left_col_start();
        int min_dist = Integer.MAX_VALUE;
        int best_idx_row = -1;
        // Starts equal to loci_stop but is replaced by the chosen sample's position, which is
        // always greater than loci_stop.
        int loci_stop_extended = loci_stop;
        // nearest sampled suffix array position downstream of loci_stop
        for (int i = 0; i < index[chr_no].SA.length; i++) {
            int dist = index[chr_no].SA[i] - loci_stop;
            if (dist > 0 && dist < min_dist) {
                loci_stop_extended = index[chr_no].SA[i];
                // Sample i belongs to BWT row i * SA_interval, so this is the row whose suffix
                // starts at loci_stop_extended.
                best_idx_row = (i * chrList.get(chr_no).SA_interval);
                min_dist = dist;
            }
        }

        // Row 0 ('$') holds the sample len + 1, so no sample lies past a loci_stop beyond the end.
        if (best_idx_row == -1) {
            System.out.println("loci_stop is beyond the end of " + chr_name);
            return result;
        }
        int current_row = best_idx_row;
        // The left column at that row is the character at loci_stop_extended itself.
        result += get_left_col_nt(chr_no, best_idx_row);
        
        // Each LF step prepends the preceding character, so the loop stops once the text covers
        // loci_start..loci_stop_extended. Example: loci_start 100, loci_stop 104, nearest sample
        // 110 gives 11 characters before trimming.
        while (result.length() <= loci_stop_extended - loci_start) {
            try {
                char left_extend_nt = (this.get_right_col_NTs(chr_no, current_row, current_row + 1)).charAt(0);
                // LF mapping: the row of the suffix one position earlier is the first row starting
                // with that character plus its rank among rows 0..current_row, minus one.
                current_row = nt_left_col_start[DNA.indexOf(left_extend_nt)] + getAccumulateNT(chr_no, current_row, left_extend_nt) - 1;
                result = left_extend_nt + result;
            }
            catch(IOException ex){
                Logger.getLogger(BWT_mini_index.class.getName()).log(Level.SEVERE, null, ex);        
                throw ex;
            }
        }
        
        
        // Keeps only loci_start..loci_stop, dropping the extension; in the example above, the
        // first 5 of 11 characters.
        result = result.substring(0, loci_stop - loci_start + 1);
        if (strand.equals("+")) {
            return result;
        }
        return toMinusStrand(result);
    }

    /**
     * Recovers the first-column character from the start-row thresholds alone; rows below the 'c'
     * start count as 'a'.
     */
    private char get_left_col_nt(int chr_no, int left_col_no) {
        if (left_col_no < chrList.get(chr_no).nt_left_col_start[1]) {
            return 'a';
        }
        if (left_col_no < chrList.get(chr_no).nt_left_col_start[2]) {
            return 'c';
        }
        if (left_col_no < chrList.get(chr_no).nt_left_col_start[3]) {
            return 'g';
        }
        return 't';
    }

    public ArrayList<Integer> BWA_query_chrom(String chr_name, String query_str, int max_multipleMatching) throws IOException {
        query_str = query_str.toLowerCase();
        ArrayList<Integer> result = new ArrayList<Integer>();
        int chr_no = chr_name2no(chr_name);
        if (chr_no == -1) {
            System.out.println("chrosome name does not exist");
            return result;
        }
        if (index[chr_no] == null) {
            System.out.println("the chrom " + chr_name + " has not loaded");
            return result;
        }

        String query_both_strand[] = {query_str, toMinusStrand(query_str)};
        for (int strand_no = 0; strand_no < 2; strand_no++) {
            String query = query_both_strand[strand_no];
            int bot = 0;
            // The initial range 0..len spans all len + 1 rows, one per suffix including the '$'
            // row.
            int top = chrList.get(chr_no).getLen();
            int[] nt_left_col_start = chrList.get(chr_no).get_nt_left_col_start();
            // Backward search consumes the query right to left and stops early once the range
            // empties (top < bot).
            for (int i = query.length() - 1; i >= 0 && top >= bot; i--) {
                System.out.print("i=" + i + "\n");
                char now_nt = query.charAt(i);
                // Only acgt is indexed, so a query with any other letter matches nowhere.
                if (DNA.indexOf(now_nt) == -1) {
                    top = bot - 1;
                    break;
                }
                // bot - 1 is -1 on the first step; getAccumulateNT returns 0 for it.
                bot = nt_left_col_start[DNA.indexOf(now_nt)] + getAccumulateNT(chr_no, bot - 1, now_nt);
                top = nt_left_col_start[DNA.indexOf(now_nt)] + getAccumulateNT(chr_no, top, now_nt) - 1;
            }
            // Exceeding the limit on either strand empties the whole result, including hits
            // already gathered for the forward strand. An empty range gives a count of 0 or less
            // and never triggers this.
            if (top - bot + 1 > max_multipleMatching) {
                result.clear();
                return result;
            }
            int pos, new_i;
            for (int i = bot; i <= top; i++) {
                new_i = i;
                char left_extend_nt;
                int num_extented_nt = 0;
                // walk left until a sampled SA row or the '$' row is reached
                while (new_i % chrList.get(chr_no).SA_interval != 0 && new_i != chrList.get(chr_no).dollar_row) {
                    num_extented_nt++;
                    left_extend_nt = get_right_col_NTs(chr_no, new_i, new_i + 1).charAt(0);
                    new_i = nt_left_col_start[DNA.indexOf(left_extend_nt)] + getAccumulateNT(chr_no, new_i, left_extend_nt) - 1;
                }
                if (new_i == chrList.get(chr_no).dollar_row) {
                    // The '$' row is the suffix starting at position 1, so each step taken moves
                    // the hit one position further right. Positions are 1-based.
                    pos = 1 + num_extented_nt;
                    // Hits that touch any N region are dropped.
                    if (!isOverlapN_region(chr_no, pos, pos + query.length() - 1)) {
                        System.out.print("strand_no=" + strand_no + ";pos=" + pos + "\n");
                        if (strand_no == 1) {
                            // Reverse-complement hits are reported as negated positions.
                            pos = -1 * pos;
                        }
                        result.add(pos);
                    }

                } else {
                    // Row new_i is a multiple of SA_interval here, so the division is exact.
                    // Example: row 96 with interval 32 reads SA[3].
                    pos = index[chr_no].SA[(int) Math.floor(new_i / (double) chrList.get(chr_no).SA_interval)] + num_extented_nt;
                    if (!isOverlapN_region(chr_no, pos, pos + query.length() - 1)) {
                        System.out.print("strand_no=" + strand_no + ";pos=" + pos + "\n");
                        if (strand_no == 1) {
                            pos = -1 * pos;
                        }
                        result.add(pos);
                    }
                }

            }
        }
        return result;
    }

    private boolean isOverlapN_region(int chr_no, int loci_start, int loci_stop) {
        // Collections.binarySearch needs N_regions sorted under cmp_overlap_without_strand. The
        // list keeps the profile's order, so the file must list regions in that order.
        if (Collections.binarySearch(chrList.get(chr_no).N_regions, new loci_2(chrList.get(chr_no).getChr(), loci_start, loci_stop), new cmp_overlap_without_strand()) >= 0) {
            return true;
        }
        return false;
    }

    public TreeMap<String, ArrayList<Integer>> BWA_query(String query_str, int max_multipleMatching) throws IOException {
        TreeMap<String, ArrayList<Integer>> chr_result = new TreeMap<String, ArrayList<Integer>>();
        for (int chr_no = 0; chr_no < chrList.size(); chr_no++) {
            // TreeMap keys sort results by chromosome name. Chromosomes not yet loaded get an
            // empty list.
            chr_result.put(chrList.get(chr_no).chr, BWA_query_chrom(chrList.get(chr_no).getChr(), query_str, max_multipleMatching));
        }
        return chr_result;
    }

    /**
     * Returns BWT characters for rows bwt_start up to but not including bwt_stop. Bounds are
     * widened to whole bytes of four rows, and byte k holds rows 4k..4k+3. Example: 6..7 reads
     * byte 1 and keeps its third character.
     */
    private String get_right_col_NTs(int chr_no, int bwt_start, int bwt_stop) throws IOException {
        int adjusted_bwt_start = (int) (4 * Math.floor(bwt_start / 4.0));
        int left_trim_len = bwt_start - adjusted_bwt_start;
        int adjusted_bwt_stop = (int) (4 * Math.ceil(bwt_stop / 4.0));
        byte[] scanning_bwt = new byte[adjusted_bwt_stop / 4 - adjusted_bwt_start / 4];
        idx_randomAccessFile[chr_no].seek(adjusted_bwt_start / 4);
        idx_randomAccessFile[chr_no].read(scanning_bwt);
        String result = "";
        for (int i = 0; i < scanning_bwt.length; i++) {
            result += byte2nt(scanning_bwt[i]);
        }
        int pos_dollar = chrList.get(chr_no).dollar_row - adjusted_bwt_start;
        if (pos_dollar >= 0 && pos_dollar < result.length()) {
            // The '$' row is stored as an ordinary 2-bit code, so its slot is overwritten before
            // trimming.
            result = result.substring(0, pos_dollar) + "$" + result.substring(pos_dollar + 1);
        }
        result = result.substring(left_trim_len, left_trim_len + bwt_stop - bwt_start);
        return result;
    }

    /**
     * Counts nt in rows bwt_start..bwt_stop-1, skipping the '$' row. pos_dollar and pos_bwt are
     * both offsets from the byte-aligned start. An nt outside acgt gives code -1, which never
     * matches.
     */
    public int numNT_in_bwt_region(int chr_no, int bwt_start, int bwt_stop, char nt) throws IOException {
        int adjusted_bwt_start = (int) (4 * Math.floor(bwt_start / 4.0));
        int adjusted_bwt_stop = (int) (4 * Math.ceil(bwt_stop / 4.0));
        byte[] scanning_bwt = new byte[adjusted_bwt_stop / 4 - adjusted_bwt_start / 4];
        idx_randomAccessFile[chr_no].seek(adjusted_bwt_start / 4);
        idx_randomAccessFile[chr_no].read(scanning_bwt);
        byte nt_byte = (byte) DNA.indexOf(nt);
        int result = 0;
        int start_in_scanning_region = bwt_start - adjusted_bwt_start;
        int stop_in_scanning_region = bwt_stop - adjusted_bwt_start;
        int pos_dollar = chrList.get(chr_no).dollar_row - adjusted_bwt_start;

        // With several bytes, the first byte is read from the start offset, middle bytes whole,
        // and the last byte up to the stop offset. Example: rows 5..10 read slots 1-3 of byte 0,
        // then slots 0-2 of byte 1.
        if (scanning_bwt.length > 1) {
            int pos_byte = 0, pos_bwt = start_in_scanning_region;
            byte current_byte;
            for (int i = start_in_scanning_region; i < 4; i++) {
                if (pos_bwt != pos_dollar) {
                    current_byte = (byte) ((scanning_bwt[pos_byte] >> (2 * (3 - i))) & 3);
                    if (current_byte == nt_byte) {
                        result++;
                    }
                }

                pos_bwt++;
            }
            for (pos_byte = 1; pos_byte < scanning_bwt.length - 1; pos_byte++) {
                for (int j = 0; j < 4; j++) {
                    if (pos_bwt != pos_dollar) {
                        current_byte = (byte) ((scanning_bwt[pos_byte] >> (2 * (3 - j))) & 3);
                        if (current_byte == nt_byte) {
                            result++;
                        }
                    }
                    pos_bwt++;
                }
            }
            // pos_byte is left at the last byte by the middle loop, which may run zero times.
            for (int i = pos_bwt; i < stop_in_scanning_region; i++) {
                if (pos_bwt != pos_dollar) {
                    current_byte = (byte) ((scanning_bwt[pos_byte] >> (2 * (3 - (i % 4)))) & 3);
                    if (current_byte == nt_byte) {
                        result++;
                    }
                }
                pos_bwt++;
            }
        } else {
            byte current_byte;
            // A single byte only occurs when both bounds fall in the same 4-row block, so i stays
            // below 4.
            for (int i = start_in_scanning_region; i < stop_in_scanning_region; i++) {
                if (i != pos_dollar) {
                    current_byte = (byte) ((scanning_bwt[0] >> (2 * (3 - i))) & 3);
                    if (current_byte == nt_byte) {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns how many times nt occurs in rows 0..row_no, and 0 for row -1. Example: FM_interval
     * 64, row 130 takes checkpoint 2, which covers rows up to 128, then scans rows 129 and 130
     * from disk.
     */
    private int getAccumulateNT(int chr_no, int row_no, char nt) throws IOException {
        if (row_no == -1) {
            return 0;
        }
        int checkPoint_no_in_FM = (int) Math.floor(row_no / (double) chrList.get(chr_no).FM_interval);
        int checkPoint_no_in_BWT = checkPoint_no_in_FM * chrList.get(chr_no).FM_interval;
        int nt_in_gap = numNT_in_bwt_region(chr_no, checkPoint_no_in_BWT + 1, row_no + 1, nt);
        return index[chr_no].FM[checkPoint_no_in_FM][DNA.indexOf(nt)] + nt_in_gap;
    }

    /**
     * start_read_in_region_in_bwt must be a multiple of 4 so that offset / 4 and bwt_no % 4 pick
     * the same byte and slot.
     */
    private char get_nt(int chr_no, int bwt_no, int start_read_in_region_in_bwt, byte[] scanning_bwt) {
        if (chrList.get(chr_no).dollar_row == bwt_no) {
            return '$';
        }
        int offset = bwt_no - start_read_in_region_in_bwt;
        byte b = scanning_bwt[offset / 4];
        return DNA.charAt((b >> (2 * (3 - bwt_no % 4))) & Byte.parseByte("00000011", 2));
    }

    public String toMinusStrand(String seq) {
        String reverse = new StringBuffer(seq).reverse().toString();
        // Swaps go through the placeholders '@' and '#' so that a swapped letter is not swapped
        // back. Only lowercase acgt change, so "aacg" becomes "cgtt".
        return reverse.replace("c", "@").replace("g", "c").replace("@", "g").replace("a", "#").replace("t", "a").replace("#", "t");
    }

    public int numChr() {
        return chrList.size();
    }

    public chrInfo getChrInfo(int chr_no) {
        return chrList.get(chr_no);
    }
}
