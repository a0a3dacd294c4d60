/*
 * Builds small read-only maps and sets from fixed argument lists. Each public method fills a
 * backing collection from zzh or zzg, which choose an ArrayMap or ArraySet for up to 256 entries
 * and a HashMap or HashSet above that. It then wraps that collection with
 * Collections.unmodifiableMap or unmodifiableSet, so callers get a view that rejects changes. zzb
 * picks a path by argument count and hands exactly three elements to the three-argument zza.
 */
package com.google.android.gms.common.util;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class zze {

    /**
     * Pairs are put in argument order, so a repeated key keeps the later value and the map ends up
     * smaller, e.g. zza("a",1,"a",2,"b",3) yields two entries with a=2 and b=3.
     */
    public static <K, V> Map<K, V> zza(K key1, V value1, K key2, V value2, K key3, V value3) {
        Map map = zzh(3, false);
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        return Collections.unmodifiableMap(map);
    }

    public static <K, V> Map<K, V> zza(K key1, V value1, K key2, V value2, K key3, V value3, K key4, V value4, K key5, V value5, K key6, V value6) {
        Map map = zzh(6, false);
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        map.put(key4, value4);
        map.put(key5, value5);
        map.put(key6, value6);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Equal arguments collapse into one entry, so zza(x, x, y) returns a set of two.
     */
    public static <T> Set<T> zza(T t1, T t2, T t3) {
        Set set = zzg(3, false);
        set.add(t1);
        set.add(t2);
        set.add(t3);
        return Collections.unmodifiableSet(set);
    }

    /**
     * Every branch returns a set that rejects modification. Zero and one elements use the
     * Collections helpers without allocating a backing set. Five or more go through zzg sized to
     * the array length, so 300 elements get a HashSet and 10 get an ArraySet.
     */
    public static <T> Set<T> zzb(T... elements) {
        Set result;
        switch (elements.length) {
            case 0:
                result = Collections.emptySet();
                break;
            case 1:
                result = Collections.singleton(elements[0]);
                break;
            case 2: {
                T t1 = elements[0];
                T t2 = elements[1];
                Set set = zzg(2, false);
                set.add(t1);
                set.add(t2);
                result = Collections.unmodifiableSet(set);
                break;
            }
            case 3:
                result = zza(elements[0], elements[1], elements[2]);
                break;
            case 4: {
                T t1 = elements[0];
                T t2 = elements[1];
                T t3 = elements[2];
                T t4 = elements[3];
                Set set = zzg(4, false);
                set.add(t1);
                set.add(t2);
                set.add(t3);
                set.add(t4);
                result = Collections.unmodifiableSet(set);
                break;
            }
            default: {
                Set set = zzg(elements.length, false);
                Collections.addAll(set, elements);
                result = Collections.unmodifiableSet(set);
                break;
            }
        }
        return result;
    }

    private static <T> Set<T> zzg(int capacity, boolean b) {
        // Up to 256 elements use the compact ArraySet; beyond that a HashSet with load factor 1.0
        // holds exactly capacity entries before resizing, e.g. 300 elements fit in 300 slots.
        return capacity <= 256 ? new ArraySet<>(capacity) : new HashSet<>(capacity, 1.0f);
    }

    /**
     * Mirrors zzg for maps: ArrayMap up to 256 entries, otherwise a HashMap with load factor 1.0
     * that holds capacity entries before it rehashes.
     */
    private static <K, V> Map<K, V> zzh(int capacity, boolean b) {
        return capacity <= 256 ? new ArrayMap<>(capacity) : new HashMap<>(capacity, 1.0f);
    }
}
