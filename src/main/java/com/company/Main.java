/*
 * Detects groups of near-duplicate passages in a text file. ParseSentences fills the shared
 * sentence lists. BuildSimMatrix marks sentence pairs whose lengths are close and whose n-gram
 * sets overlap. main then grows each marked pair (i, j) into ranges [i, k] and [j, l] whose end
 * sentences are also marked and whose joined text passes a Jaccard threshold. Groups from both
 * stages collect in the shared GroupsMap and are merged, deduplicated and sorted, then written to
 * out.txt and out.json; InitProperties must run first for settings.ini to apply, and
 * ParseSentences before BuildSimMatrix.
 */
package com.company;

import info.debatty.java.stringsimilarity.Jaccard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import ngrams.Ngrams;

import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.sentdetect.SentenceSampleStream;
import opennlp.tools.util.InputStreamFactory;
import opennlp.tools.util.MarkableFileInputStreamFactory;
import opennlp.tools.util.PlainTextByLineStream;
import opennlp.tools.util.Span;
import opennlp.tools.util.TrainingParameters;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Main {
    /**
     * Caps k - i, how far the first range of a group may extend past its start sentence in main.
     */
    static int MaxGroupSizeInSentences = 200;

    /**
     * Used twice: as a length ratio floor of 1 - 0.34 = 0.66 for sentence pairs in BuildSimMatrix,
     * and as the allowed excess of the second range length over the first in main.
     */
    static double MaxGroupSizeVariation = 0.34;
    /**
     * Fraction of shared n-grams, measured against either sentence's set, needed to mark a pair in
     * the matrix.
     */
    static double MinFirstLastSentencesSimilarityForGroup = 0.4;
    /**
     * Jaccard similarity the joined text of two ranges must reach before main records them as a
     * group.
     */
    static double MinSimilarityForGroupBody = 0.7;

    static final String SettingsPath = "settings.ini";

    /**
     * Sentences with stop words and numbering removed; all similarity checks use these, while the
     * next two lists hold the unmodified text and its span at the same index.
     */
    public  static ArrayList<String> sentences;
    public static ArrayList<String> FullSentences;
    public static ArrayList<Span> FullSentencesIndexes;
    /**
     * Keyed by Group.GetHashGroup, so groups with the same key are stored once; parallel tasks in
     * BuildSimMatrix and main both write to it.
     */
    static ConcurrentHashMap<String, Group> GroupsMap = new ConcurrentHashMap<>();

    static String readFile(String path, Charset encoding)
            throws IOException
    {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

    /**
     * A missing settings file is printed and the defaults stay. A missing key makes the parse
     * throw an unchecked exception that reaches main's catch, and fields assigned before it keep
     * their new values.
     */
    public static void InitProperties()
    {
        try (FileInputStream fis = new FileInputStream(SettingsPath)) {

            Properties prop = new Properties();
            prop.load(fis);

            MaxGroupSizeInSentences = Integer.valueOf(prop.getProperty("MaxGroupSizeInSentences"));
            MaxGroupSizeVariation = Double.valueOf(prop.getProperty("MaxGroupSizeVariation"));
            MinFirstLastSentencesSimilarityForGroup = Double.valueOf(prop.getProperty("MinFirstLastSentencesSimilarityForGroup"));
            MinSimilarityForGroupBody = Double.valueOf(prop.getProperty("MinSimilarityForGroupBody"));
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void main(String[] args)  {
        System.out.println("Let's the magic begins...");
        try {
            InitProperties();

            long endTime, duration;
            long startTime = System.currentTimeMillis();

            // args[0] is the input path; running without it throws and ends in the catch below.
            ParseSentences(args[0]);

            // The matrix is n by n ints, so memory grows with the square of the sentence count.
            int[][] matrix = BuildSimMatrix();

            endTime = System.currentTimeMillis();
            duration = (endTime - startTime);
            System.out.println("Dup matrix calculated after "+duration/1000+" seconds!");

            // Each task owns one start sentence i, only reads the matrix, and puts found groups
            // into the concurrent map.
            IntStream.range(0,sentences.size()).parallel().forEach(i -> {
                Jaccard jcc = new Jaccard();
                int l;
                for(int j=i+1;j<sentences.size();j++)
                    if (matrix[i][j] == 1) {
                        // l scans candidate ends for the second range, starting one past j, and
                        // only moves forward across the k loop.
                        l=j+1;
                        // k < j keeps [i, k] wholly before the second range, and with j < l it
                        // keeps matrix[k][l] in the upper triangle that BuildSimMatrix fills.
                        for(int k=i+1;k<j && (k-i) < MaxGroupSizeInSentences;k++) {
                            // grow the second range [j, l] while its length stays within the allowed variation of [i, k]
                            while (l < sentences.size())
                                if ((l - j) > (1 + MaxGroupSizeVariation) * (k - i))
                                {
                                    // For i = 0, j = 5, k = 1 the bound is 1.34, so at l = 7 the
                                    // length 2 is too long and l restarts at 5 + 1 + 1 = 7.
                                    l = j + (k - i) + 1;
                                    break;
                                }
                                else
                                {
                                    // The joined-text Jaccard call runs only when the two last
                                    // sentences were themselves marked similar.
                                    if (matrix[k][l] == 1) {
                                        double sim = jcc.similarity(combineStrings(sentences, i, k), combineStrings(sentences, j, l));
                                        if (sim >= MinSimilarityForGroupBody) {
                                            Group gr1 = new Group();
                                            gr1.AddRange(i, k);
                                            gr1.AddRange(j, l);
                                            if (!GroupsMap.containsKey(gr1.GetHashGroup()))
                                                GroupsMap.put(gr1.GetHashGroup(), gr1);
                                            // After a hit the search for this k stops, and the
                                            // next k resumes from the following l.
                                            l++;
                                            break;
                                        }
                                    }
                                    l++;
                                }
                        }
                    }
            });

            // Pair groups from BuildSimMatrix and range groups from the loop above both go through
            // CombineGroups and RemoveDuplicates before sorting.
            ArrayList<Group> GroupsFound = new ArrayList<Group>(GroupsMap.values());

            GroupsFound = Group.RemoveDuplicates(Group.CombineGroups(GroupsFound));
            Group.SortBySentencesCount(GroupsFound);

            StringBuilder sb = new StringBuilder();
            for (Group gr : GroupsFound) {
                    sb.append(gr.toStringBuilder());
            }
            sb.append("Total "+GroupsFound.size()+" groups found!");

            try (PrintWriter out = new PrintWriter("out.txt")) {
                    out.println(sb);
            }

            JSONObject JG = new JSONObject();
            JSONArray JGroups = new JSONArray();

            // Ids are 1-based in list order; with no groups the "groups" key is never put, and
            // out.json holds an empty object.
            for(int i=0;i<GroupsFound.size();i++)
            {
                JSONObject JGroup = new JSONObject();
                JGroup.put("group_id", (i+1));
                JGroup.put("dublicates", GroupsFound.get(i).toJSONArray());

                JGroups.add(JGroup);
                JG.put("groups", JGroups);
            }
            PrintWriter out = new PrintWriter("out.json");
            JG.writeJSONString(out);
            out.close();

            endTime = System.currentTimeMillis();
            duration = (endTime - startTime);
            System.out.println("Found "+GroupsFound.size()+" groups.");
            System.out.println("Finished after "+duration/1000+" seconds!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins strs[beg..end] inclusive with single spaces: beg = 2, end = 4 gives "s2 s3 s4", and
     * end < beg yields strs[beg] alone.
     */
    static String combineStrings(ArrayList<String> strs, int beg, int end)
    {
        StringBuilder res = new StringBuilder(strs.get(beg));
        for(int i=beg+1;i<=end;i++)
        {
            res.append(" ");
            res.append(strs.get(i));
        }
        return res.toString();
    }

    /**
     * Passes when the shared part reaches ratio times either set's size, so the smaller set
     * decides: sizes 10 and 5 with 2 shared and ratio 0.4 give 2 >= 4 false but 2 >= 2 true. Two
     * empty sets would pass with 0 >= 0, which is why the caller checks sizes first.
     */
    public static boolean IsSimilar(HashSet<String> set1, HashSet<String> set2, double ratio)
    {
        Set<String> intersection = new HashSet<String>(set1);
        intersection.retainAll(set2);
        if ((intersection.size() >= ratio*set1.size()) || (intersection.size() >= ratio*set2.size()))
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Fills only cells with i < j; the diagonal and lower triangle stay 0, so lookups must put the
     * smaller index first.
     */
    public static int[][] BuildSimMatrix()
    {
        int[][] matrix = new int[sentences.size()][sentences.size()];
        // Each sentence's word n-gram set is built once by Ngrams with argument 2, so the pairwise
        // loop reuses it.
        HashSet<String>[] ngrams = new HashSet[sentences.size()];
        IntStream.range(0,sentences.size()).parallel().forEach(i ->
                ngrams[i] = new HashSet<>(Ngrams.ngrams(Ngrams.sanitiseToWords(sentences.get(i)),2))
        );
        IntStream.range(0,sentences.size()).parallel().forEach(i -> {
            // The group for row i gathers singleton ranges for i and each matching j; each task
            // writes only row i of the matrix.
            Group gr = new Group();
            for (int j = i + 1; j < sentences.size(); j++) {
                matrix[i][j] = 0;
                // Lengths 70 and 100 give 0.7 >= 0.66 and go on to the n-gram check, while 60 and
                // 100 give 0.6 and are skipped.
                if (((float)Math.min(sentences.get(i).length(),sentences.get(j).length()))/Math.max(sentences.get(i).length(),sentences.get(j).length()) >= 1-Main.MaxGroupSizeVariation)
                    if (ngrams[i].size() > 0 && ngrams[j].size() > 0)
                        if (IsSimilar(ngrams[i],ngrams[j],MinFirstLastSentencesSimilarityForGroup))
                        {
                            matrix[i][j] = 1;
                            gr.AddRange(i, i);
                            gr.AddRange(j, j);
                        }

                // Once the group has any range, it is put again under its current key after every
                // j.
                if (!gr.GetHashGroup().isEmpty())
                    GroupsMap.put(gr.GetHashGroup(), gr);
            }
        });
        return matrix;
    }

    /**
     * Offsets in FullSentencesIndexes refer to the text after the dash and equals runs are
     * removed, not to the raw file.
     */
    public static void ParseSentences(String filePath) throws IOException {
        String instring = readFile(filePath, StandardCharsets.UTF_8);
        instring = instring.replaceAll("={2,}|-{2,}", "");

        String StopWords = readFile("stop_word.txt", StandardCharsets.UTF_8);
        // Each non-blank line, trimmed, becomes one regex alternative followed by '|', which
        // separates the last word from the numbering alternative.
        StopWords = StopWords.trim().replaceAll("\\s*\\R\\s*", "|");
        // With an empty stop word file no alternative is added, and the pattern removes only
        // numbering.
        if (!StopWords.isEmpty())
            StopWords += "|";

        SentenceModel model;
        try (InputStream is = new FileInputStream("en-sent.bin")) {
            model = new SentenceModel(is);
        }
        SentenceDetectorME sdetector = new SentenceDetectorME(model);
        sentences = new ArrayList<>();
        FullSentences = new ArrayList<>();
        FullSentencesIndexes = new ArrayList<>();
        // Case-insensitively removes whole stop words or numbering like "12. ", plus trailing
        // spaces: with stop word "the", "1. The cat" becomes "cat" after two matches. Stop word
        // lines go in as raw regex, so any metacharacters in them act as regex.
        Pattern swPattern = Pattern.compile("\\b(?:"+StopWords+"\\d+\\.\\s*)\\b\\s*",Pattern.CASE_INSENSITIVE);
        Span[] spans = sdetector.sentPosDetect(instring);
        for (Span span : spans) {
            String s = instring.substring(span.getStart(), span.getEnd());
            Matcher swMatcher = swPattern.matcher(s);
            sentences.add(swMatcher.replaceAll(""));
            FullSentences.add(s);
            // The three lists grow together, so index i names the same sentence in each.
            FullSentencesIndexes.add(span);
        }
    }

    /**
     * Trains from trainingDataSentences.txt, which OpenNLP reads one sentence per line. It saves
     * the model as en-sent-custom.bin, while ParseSentences loads en-sent.bin.
     */
    public static void trainSentDectectModel()throws  IOException
    {
        InputStreamFactory in = new MarkableFileInputStreamFactory(new File("trainingDataSentences.txt"));

        TrainingParameters mlParams = new TrainingParameters();
        mlParams.put("Iterations", Integer.toString(35));
        mlParams.put("Cutoff", Integer.toString(5));
        SentenceModel sentdetectModel = SentenceDetectorME.train("en",
                new SentenceSampleStream(new PlainTextByLineStream(in, StandardCharsets.UTF_8)), true, null, mlParams);
        File outFile = new File("en-sent-custom.bin");
        try (FileOutputStream outFileStream = new FileOutputStream(outFile)) {
            sentdetectModel.serialize(outFileStream);
        }

        // The new model is tried straight away on the sample strings below, printing each sentence
        // it detects.
        SentenceDetectorME sentDetector = new SentenceDetectorME(sentdetectModel);

        //test case to check the sentences detected by the generated model
        String[] sents;
        String[] testSentencesArray = {"Sugar is sweet. That doesn't mean its good.",

        };

        for ( String testString: testSentencesArray){

            System.out.println("\nTest String: " + testString);

            sents = sentDetector.sentDetect(testString);

            System.out.println("---------Sentences Detected by the SentenceDetector ME class using the generated model-------");
            for (int i = 0; i < sents.length; i++) {
                System.out.println("Sentence " +(i+1) +" : " + sents[i]);
            }


        }
    }
}
