/*
 * Abstract base for content providers that keeps one per-thread Boolean slot.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<Boolean>();

}
