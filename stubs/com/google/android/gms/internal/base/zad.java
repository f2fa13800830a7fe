// Stand-in for the Google Play services internal type of zab's unused static field; nothing calls it.
package com.google.android.gms.internal.base;

class zad {
}
