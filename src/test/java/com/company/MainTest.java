/*
 * Runs Main's entry point, sentence parser and model trainer on temporary input files and checks
 * what they produce: out.json and out.txt, Main.sentences, and en-sent-custom.bin, all files in
 * the working directory.
 */
package com.company;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mainWritesTheRepeatedRunAsOneGroup() throws Exception {
        String run = "Our quarterly report shows steady growth in every region. "
                + "The board approved a new budget for research and development.";
        // The same two-sentence run appears at the start and again after two unrelated sentences,
        // so exactly one group with two ranges is expected.
        String text = run + " Weather in the mountains changed quickly during the afternoon. "
                + "The museum opened a new exhibit about ancient pottery. " + run
                + " A local bakery won a prize for its sourdough bread.";
        File input = folder.newFile("input.txt");
        Files.write(input.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Without this, stale output or groups left by an earlier run in this JVM would show up in
        // the checks.
        new File("out.json").delete();
        Main.GroupsMap.clear();

        Main.main(new String[]{input.getPath()});

        JSONObject json = (JSONObject) new JSONParser().parse(new FileReader("out.json"));
        JSONArray groups = (JSONArray) json.get("groups");
        assertEquals(1, groups.size());
        JSONArray dublicates = (JSONArray) ((JSONObject) groups.get(0)).get("dublicates");
        assertEquals(2, dublicates.size());
        // Searching from index 1 skips the copy at 0 and finds the second one.
        int second = text.indexOf(run, 1);
        for (int i = 0; i < 2; i++) {
            JSONObject range = (JSONObject) dublicates.get(i);
            assertEquals(run, range.get("text"));
            // Offsets are characters into the input, with end one past the run's last character;
            // the parser returns numbers as Long, hence the casts.
            assertEquals((long) (i == 0 ? 0 : second), range.get("start"));
            assertEquals((long) ((i == 0 ? 0 : second) + run.length()), range.get("end"));
        }
        String out = new String(Files.readAllBytes(new File("out.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(out.trim().endsWith("Total 1 groups found!"));
    }

    @Test
    public void parseSentencesLeavesOutStopWordsAndListNumbers() throws Exception {
        File input = folder.newFile("list.txt");
        Files.write(input.toPath(), ("Pack the tools tonight.\n12. Close the main valve before leaving.\n"
                + "3. Check the pressure gauge twice.\n").getBytes(StandardCharsets.UTF_8));

        Main.ParseSentences(input.getPath());

        // The expected text shows the list numbers and the words "the" and "before" gone, with one
        // sentence in each entry.
        assertEquals("Pack tools tonight.|Close main valve leaving.|Check pressure gauge twice.",
                String.join("|", Main.sentences));
    }

    @Test
    public void trainSentDectectModelWritesAWorkingModel() throws Exception {
        // Deleting the old model makes the test read only a file this run wrote; the check then
        // expects two sentences, with no break at the apostrophe.
        new File("en-sent-custom.bin").delete();

        Main.trainSentDectectModel();

        try (InputStream is = new FileInputStream("en-sent-custom.bin")) {
            SentenceDetectorME detector = new SentenceDetectorME(new SentenceModel(is));
            assertArrayEquals(new String[]{"Sugar is sweet.", "That doesn't mean its good."},
                    detector.sentDetect("Sugar is sweet. That doesn't mean its good."));
        }
    }
}
