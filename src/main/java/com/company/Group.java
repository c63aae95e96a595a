package com.company;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Sentence ranges [beg, end], both ends included, whose texts are near-duplicates of each other.
 * The indexes point into Main.sentences, Main.FullSentences and Main.FullSentencesIndexes.
 */
public class Group {
    // Ascending by beginning, then by end; an equal range is held once.
    TreeSet<int[]> Ranges = new TreeSet<>(Comparator.<int[]>comparingInt(r -> r[0]).thenComparingInt(r -> r[1]));

    public void AddRange(int beg, int end)
    {
        Ranges.add(new int[]{beg, end});
    }

    public String GetHashGroup()
    {
        StringBuilder sb = new StringBuilder();
        for (int[] r : Ranges)
            sb.append(r[0]).append('-').append(r[1]).append(';');
        return sb.toString();
    }

    int SentencesCount()
    {
        int count = 0;
        for (int[] r : Ranges)
            count += r[1] - r[0] + 1;
        return count;
    }

    // True when each range of gr lies inside one of this group's ranges.
    boolean Covers(Group gr)
    {
        for (int[] r : gr.Ranges) {
            boolean inside = false;
            for (int[] o : Ranges)
                inside |= o[0] <= r[0] && r[1] <= o[1];
            if (!inside)
                return false;
        }
        return true;
    }

    /**
     * Merges groups that hold an equal range, until no two groups share one.
     */
    public static ArrayList<Group> CombineGroups(ArrayList<Group> groups)
    {
        // The groups in res never share a range, so each group merges with all it touches at once.
        ArrayList<Group> res = new ArrayList<>();
        for (Group gr : groups) {
            Group merged = new Group();
            merged.Ranges.addAll(gr.Ranges);
            for (Iterator<Group> it = res.iterator(); it.hasNext(); ) {
                Group other = it.next();
                if (!Collections.disjoint(other.Ranges, merged.Ranges)) {
                    merged.Ranges.addAll(other.Ranges);
                    it.remove();
                }
            }
            res.add(merged);
        }
        return res;
    }

    /**
     * Keeps one group of each key and drops the groups whose ranges all lie inside another group's.
     */
    public static ArrayList<Group> RemoveDuplicates(ArrayList<Group> groups)
    {
        LinkedHashMap<String, Group> unique = new LinkedHashMap<>();
        for (Group gr : groups)
            unique.putIfAbsent(gr.GetHashGroup(), gr);
        ArrayList<Group> res = new ArrayList<>();
        for (Group gr : unique.values())
            if (unique.values().stream().noneMatch(other -> other != gr && other.Covers(gr)))
                res.add(gr);
        return res;
    }

    public static void SortBySentencesCount(ArrayList<Group> groups)
    {
        groups.sort(Comparator.comparingInt(Group::SentencesCount).reversed());
    }

    public StringBuilder toStringBuilder()
    {
        StringBuilder sb = new StringBuilder();
        for (Object o : toJSONArray()) {
            JSONObject range = (JSONObject) o;
            sb.append("[").append(range.get("start")).append(", ").append(range.get("end")).append("] ")
                    .append(range.get("text")).append("\n");
        }
        sb.append("\n");
        return sb;
    }

    public JSONArray toJSONArray()
    {
        JSONArray dublicates = new JSONArray();
        for (int[] r : Ranges) {
            JSONObject range = new JSONObject();
            range.put("start", Main.FullSentencesIndexes.get(r[0]).getStart());
            range.put("end", Main.FullSentencesIndexes.get(r[1]).getEnd());
            range.put("text", Main.combineStrings(Main.FullSentences, r[0], r[1]));
            dublicates.add(range);
        }
        return dublicates;
    }
}
