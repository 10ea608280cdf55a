import java.util.ArrayList;
import java.util.Map;

import bowtie.BWT_mini_index;

/**
 * A caller of the library: opens an index directory, loads every chromosome, prints the hits of a
 * query on both strands and the sequence of a locus on both strands.
 * Usage: Example <index dir> <query> <chr> <start> <stop>
 */
public class Example {
    public static void main(String[] args) throws Exception {
        BWT_mini_index bwt = new BWT_mini_index(args[0]);
        bwt.load_all_chrom();
        for (Map.Entry<String, ArrayList<Integer>> hits : bwt.BWA_query(args[1], 100).entrySet()) {
            System.out.println("hits on " + hits.getKey() + ": " + hits.getValue());
        }
        int start = Integer.parseInt(args[3]);
        int stop = Integer.parseInt(args[4]);
        System.out.println(args[2] + ":" + start + "-" + stop + " + " + bwt.BWA_seq_chrom(args[2], "+", start, stop));
        System.out.println(args[2] + ":" + start + "-" + stop + " - " + bwt.BWA_seq_chrom(args[2], "-", start, stop));
    }
}
