// Plain stand-in for the obfuscated support-library ArrayMap (android.support.v4.e.a) used by
// com.google.android.gms.common.util.zze: a HashMap with an initial capacity.
package android.support.v4.e;

import java.util.HashMap;

public class a<K, V> extends HashMap<K, V> {
    public a(int capacity) {
        super(capacity);
    }
}
