/*
 * Holds a table that turns each zzfem constant into a case number from 1 to 8. The constants are
 * one-based, so each is reduced by one to index the array.
 */
package com.google.android.gms.internal;

final class ll {
    static final int[] a;

    static {
        // The table is as long as the full list of constants, so any constant not assigned below
        // keeps 0. Each assignment is wrapped so that a constant missing at run time raises
        // NoSuchFieldError, which is caught and leaves that slot at 0.
        a = new int[zzfem.values$50KLMJ33DTMIUPRFDTJMOP9FE1P6UT3FC9QMCBQ7CLN6ASJ1EHIM8JB5EDPM2PR59HKN8P949LIN8Q3FCHA6UIBEEPNMMP9R0().length];
        try {
            a[zzfem.zzpcg - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            a[zzfem.zzpcc - 1] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            a[zzfem.zzpcf - 1] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            a[zzfem.zzpch - 1] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            a[zzfem.zzpcd - 1] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            a[zzfem.zzpce - 1] = 6;
        } catch (NoSuchFieldError e6) {
        }
        try {
            a[zzfem.zzpci - 1] = 7;
        } catch (NoSuchFieldError e7) {
        }
        try {
            a[zzfem.zzpcj - 1] = 8;
        } catch (NoSuchFieldError e8) {
        }
    }
}
