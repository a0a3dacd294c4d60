// Plain stand-in for the obfuscated Play services constant holder zzfem read by ll.java (not served
// by the registries here): eight 1-based constants and the method listing them.
package com.google.android.gms.internal;

final class zzfem {
    static final int zzpcg = 1;
    static final int zzpcc = 2;
    static final int zzpcf = 3;
    static final int zzpch = 4;
    static final int zzpcd = 5;
    static final int zzpce = 6;
    static final int zzpci = 7;
    static final int zzpcj = 8;

    static int[] values$50KLMJ33DTMIUPRFDTJMOP9FE1P6UT3FC9QMCBQ7CLN6ASJ1EHIM8JB5EDPM2PR59HKN8P949LIN8Q3FCHA6UIBEEPNMMP9R0() {
        return new int[] {zzpcg, zzpcc, zzpcf, zzpch, zzpcd, zzpce, zzpci, zzpcj};
    }
}
