/*
 * Checks the collections that zze's zza and zzb return. Maps keep their pairs, and a repeated key
 * keeps its later value. Sets drop duplicates across sizes from empty to 300 elements. Any add,
 * put or remove must throw UnsupportedOperationException.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** Job 23: zze builds maps and sets with the given entries that nobody can change afterwards. */
public class ZzeTest {

    @Test
    public void mapsHoldTheirPairsCollapseDuplicateKeysAndRefuseChanges() {
        Map<String, Integer> three = zze.zza("a", 1, "b", 2, "c", 3);
        // Copying into a HashMap compares contents only, whatever map class is returned.
        assertEquals(Map.of("a", 1, "b", 2, "c", 3), new HashMap<>(three));
        assertUnmodifiable(three);

        // Key "a" is given 1 and then 3; the expected map holds 3, so the later pair wins.
        assertEquals(Map.of("a", 3, "b", 2), new HashMap<>(zze.zza("a", 1, "b", 2, "a", 3)));

        // Six pairs with "b" repeated leave five entries, and "b" maps to 6.
        Map<String, Integer> six = zze.zza("a", 1, "b", 2, "c", 3, "d", 4, "e", 5, "b", 6);
        assertEquals(Map.of("a", 1, "b", 6, "c", 3, "d", 4, "e", 5), new HashMap<>(six));
        assertUnmodifiable(six);
    }

    @Test
    public void threeElementSetCollapsesDuplicatesAndRefusesChanges() {
        Set<String> set = zze.zza("x", "y", "x");
        assertEquals(Set.of("x", "y"), new HashSet<>(set));
        assertUnmodifiable(set);
    }

    @Test
    public void zzbGivesAnUnmodifiableSetOfTheElementsForEverySize() {
        // 0, 1, 2, 3, 4 and "many" take different branches; above 256 another backing set is used
        Integer[][] cases = {{}, {7}, {7, 8}, {7, 8, 9}, {7, 8, 9, 10}, {7, 8, 9, 10, 11}, numbers(300)};
        for (Integer[] elements : cases) {
            Set<Integer> set = zze.zzb(elements);
            assertEquals("size " + elements.length, new HashSet<>(Arrays.asList(elements)), new HashSet<>(set));
            // The size check catches a set that keeps extra entries; every case's elements are
            // distinct, so its size equals its length.
            assertEquals("size " + elements.length, elements.length, set.size());
            assertUnmodifiable(set);
        }
        // duplicates collapse: four arguments with one repeat give three entries
        assertEquals(Set.of("a", "b", "c"), new HashSet<>(zze.zzb("a", "b", "a", "c")));
        assertEquals(Set.of("a"), new HashSet<>(zze.zzb("a", "a")));
    }

    private static Integer[] numbers(int n) {
        Integer[] out = new Integer[n];
        for (int i = 0; i < n; i++) {
            // Multiples of 3 (0, 3, …, 897) are distinct, so 300 arguments give 300 entries.
            out[i] = i * 3;
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void assertUnmodifiable(Collection set) {
        try {
            // Any add must throw UnsupportedOperationException; returning normally reaches fail.
            set.add(null);
            fail("add accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void assertUnmodifiable(Map map) {
        try {
            map.put("z", 0);
            fail("put accepted");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // Needs at least one key; every map passed here is non-empty.
            map.remove(map.keySet().iterator().next());
            fail("remove accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
