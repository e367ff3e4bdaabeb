// Stand-in for the Support Library's ArraySet, a plain java.util set.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
