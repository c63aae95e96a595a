// Stand-in for the outside ngrams library, which no package registry serves: only the two
// members that com.company.Main calls, written from how Main uses them.
package ngrams;

import java.util.ArrayList;

public class Ngrams {
    /**
     * The words of the text, with punctuation and runs of whitespace dropped.
     */
    public static ArrayList<String> sanitiseToWords(String text)
    {
        ArrayList<String> words = new ArrayList<>();
        for (String word : text.replaceAll("\\p{P}+", "").split("\\s+"))
            if (!word.isEmpty())
                words.add(word);
        return words;
    }

    /**
     * Each run of n consecutive words, joined by one space.
     */
    public static ArrayList<String> ngrams(ArrayList<String> words, int n)
    {
        ArrayList<String> grams = new ArrayList<>();
        for (int i = 0; i + n <= words.size(); i++)
            grams.add(String.join(" ", words.subList(i, i + n)));
        return grams;
    }
}
