/*
 * Tests Group's key, merge, duplicate removal and sort on groups built from flat pairs of range
 * ends.
 */
package com.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class GroupTest {
    /**
     * Takes the values two at a time as a range's beginning and end, so their count must be even.
     */
    static Group group(int... ends) {
        Group gr = new Group();
        for (int i = 0; i < ends.length; i += 2)
            gr.AddRange(ends[i], ends[i + 1]);
        return gr;
    }

    @Test
    public void keyIsTheSameForTheSameRangesInAnyOrder() {
        // Though the ranges are added out of order, the key lists 0-2 first, and adding 0-2 again
        // changes nothing.
        Group gr = group(5, 7, 0, 2);
        String key = gr.GetHashGroup();
        gr.AddRange(0, 2);
        assertEquals(key, gr.GetHashGroup());
        assertEquals(key, group(0, 2, 5, 7).GetHashGroup());
        assertEquals("", new Group().GetHashGroup());
    }

    @Test
    public void combineGroupsMergesGroupsSharingARange() {
        // The third group absorbs the first and moves to the end; the fourth absorbs that one, so
        // the untouched group comes first.
        ArrayList<Group> combined = Group.CombineGroups(new ArrayList<>(Arrays.asList(
                group(0, 2, 5, 7), group(20, 21, 30, 31), group(5, 7, 10, 12), group(0, 2, 10, 12))));

        assertEquals(2, combined.size());
        assertEquals(group(20, 21, 30, 31).GetHashGroup(), combined.get(0).GetHashGroup());
        assertEquals(group(0, 2, 5, 7, 10, 12).GetHashGroup(), combined.get(1).GetHashGroup());
    }

    @Test
    public void removeDuplicatesKeepsOneOfEqualGroupsAndDropsCoveredOnes() {
        Group longest = group(0, 2, 5, 7);
        Group uncovered = group(1, 1, 9, 9);
        // The equal copy is dropped by key first, else it and longest would cover each other and
        // both would go; only 9-9 lies inside no other group's range.
        ArrayList<Group> kept = Group.RemoveDuplicates(new ArrayList<>(Arrays.asList(
                longest, group(0, 1, 5, 6), group(0, 2, 5, 7), group(1, 1, 6, 6), uncovered)));

        assertEquals(2, kept.size());
        assertSame(longest, kept.get(0));
        assertSame(uncovered, kept.get(1));
    }

    @Test
    public void sortBySentencesCountPutsTheLargestFirst() {
        // Their sizes are 9, 7 and 2 sentences.
        Group largest = group(0, 2, 5, 7, 10, 12);
        Group middle = group(40, 43, 50, 52);
        Group smallest = group(20, 20, 30, 30);
        ArrayList<Group> groups = new ArrayList<>(Arrays.asList(smallest, largest, middle));

        Group.SortBySentencesCount(groups);

        assertEquals(Arrays.asList(largest, middle, smallest), groups);
    }
}
