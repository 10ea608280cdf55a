package bowtie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BWT_mini_indexTest {
    // Lengths 58 and 21; gattaca and its reverse complement tgtaatc occur several times.
    static final String CHR1 = "gattacacgttgtaatcggnnnnnnncagattacattgtaatcacgatcggattacat";
    static final String CHR2 = "ccgattacagttgtaatctta";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    String dir;
    BWT_mini_index bwt;

    @Before
    public void setUp() throws IOException {
        File fasta = folder.newFile("genome.fa");
        Files.writeString(fasta.toPath(), ">chr1 test\n" + CHR1.substring(0, 30).toUpperCase() + "\n" + CHR1.substring(30) + "\n>chr2\n" + CHR2 + "\n");
        dir = folder.newFolder("index").getPath();
        BWT_index_builder.main(new String[] {fasta.getPath(), dir, "4", "8"});
        bwt = new BWT_mini_index(dir);
    }

    private ArrayList<Integer> naive_scan(String seq, String query) {
        ArrayList<Integer> hits = new ArrayList<Integer>();
        for (int i = 0; i < seq.length(); i++) {
            if (seq.startsWith(query, i)) {
                hits.add(i + 1);
            }
            if (seq.startsWith(bwt.toMinusStrand(query), i)) {
                hits.add(-(i + 1));
            }
        }
        return sorted(hits);
    }

    private ArrayList<Integer> sorted(ArrayList<Integer> hits) {
        Collections.sort(hits);
        return hits;
    }

    @Test
    public void openIndex() {
        assertEquals(2, bwt.numChr());
        assertEquals("chr1", bwt.getChrInfo(0).getChr());
        assertEquals(58, bwt.getChrInfo(0).getLen());
        assertEquals(1, bwt.getChrInfo(0).N_regions.size());
        assertEquals(20, bwt.getChrInfo(0).N_regions.get(0).start);
        assertEquals(26, bwt.getChrInfo(0).N_regions.get(0).stop);
        assertEquals("chr2", bwt.getChrInfo(1).getChr());
        assertEquals(21, bwt.getChrInfo(1).getLen());
        assertEquals(0, bwt.getChrInfo(1).N_regions.size());
    }

    @Test
    public void queryChrom() throws IOException {
        bwt.load_all_chrom();
        assertEquals(Arrays.asList(-37, -11, 1, 29, 51), sorted(bwt.BWA_query_chrom("chr1", "GATTACA", 100)));
        // The stand-in indexes N as a: hits over the N run are found, then dropped.
        for (String query : new String[] {"gattacat", "ggaaa", "aaaa", "t", "ccc"}) {
            assertEquals(query, naive_scan(CHR1, query), sorted(bwt.BWA_query_chrom("chr1", query, 100)));
        }
        // 2 hits on +, 3 on -: the plus-strand hits are cleared too.
        assertTrue(bwt.BWA_query_chrom("chr1", "tgtaatc", 2).isEmpty());
        assertTrue(bwt.BWA_query_chrom("chr1", "gattnca", 100).isEmpty());
        assertTrue(bwt.BWA_query_chrom("chr9", "gattaca", 100).isEmpty());
        BWT_mini_index not_loaded = new BWT_mini_index(dir);
        assertTrue(not_loaded.BWA_query_chrom("chr1", "gattaca", 100).isEmpty());
    }

    @Test
    public void queryAllChrom() throws IOException {
        bwt.load_all_chrom();
        TreeMap<String, ArrayList<Integer>> hits = bwt.BWA_query("gattaca", 100);
        assertEquals(2, hits.size());
        assertEquals(Arrays.asList(-37, -11, 1, 29, 51), sorted(hits.get("chr1")));
        assertEquals(Arrays.asList(-12, 3), sorted(hits.get("chr2")));
    }

    @Test
    public void loadChromSavingMemory() throws IOException {
        bwt.load_chrom("chr1", false);
        bwt.load_chrom("chr2", true);
        assertTrue(bwt.BWA_query_chrom("chr1", "gattaca", 100).isEmpty());
        assertEquals(Arrays.asList(-12, 3), sorted(bwt.BWA_query_chrom("chr2", "gattaca", 100)));
    }

    @Test(timeout = 10000)
    public void seqChrom() throws IOException {
        bwt.load_all_chrom();
        assertEquals(CHR2, bwt.BWA_seq_chrom("chr2", "+", 1, 21));
        assertEquals("gattacacg", bwt.BWA_seq_chrom("chr1", "+", 1, 9));
        assertEquals("atcggattacat", bwt.BWA_seq_chrom("chr1", "+", 47, 58));
        assertEquals("aatccgatcgt", bwt.BWA_seq_chrom("chr1", "-", 44, 54));
        // past the end of chr2, then a read error: both used to loop forever
        assertEquals("", bwt.BWA_seq_chrom("chr2", "+", 20, 22));
        bwt.idx_randomAccessFile[1].close();
        try {
            bwt.BWA_seq_chrom("chr2", "+", 1, 5);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void minusStrand() {
        assertEquals("tgtaatcaac", bwt.toMinusStrand("gttgattaca"));
    }

    // Counts nt in rows [start, stop) of the packed bwt as written, the '$' row left out.
    private int count_in_bwt(byte[] packed, int dollar_row, int start, int stop, char nt) {
        int count = 0;
        for (int row = start; row < stop; row++) {
            if (row != dollar_row && "acgt".charAt((packed[row / 4] >> (2 * (3 - row % 4))) & 3) == nt) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void numNTInBwtRegion() throws IOException {
        bwt.load_all_chrom();
        int dollar_row = bwt.getChrInfo(0).dollar_row;
        byte[] packed = Files.readAllBytes(new File(dir, "bwt.chr1.idx").toPath());
        // within the byte of the '$' row, across several bytes around it, and all rows
        int[][] ranges = {{dollar_row / 4 * 4, dollar_row + 1}, {Math.max(0, dollar_row - 5), Math.min(59, dollar_row + 6)}, {0, 59}};
        for (int[] range : ranges) {
            for (char nt : "acgt".toCharArray()) {
                assertEquals(count_in_bwt(packed, dollar_row, range[0], range[1], nt), bwt.numNT_in_bwt_region(0, range[0], range[1], nt));
            }
        }
        assertEquals(23, bwt.numNT_in_bwt_region(0, 0, 59, 'a'));
    }
}
