package com.mivorio.dev102374.app327326;

import android.content.ContentProvider;

/**
 * Content Provider: Gives access to a SQLite Database via Content URLs.
 */
public abstract class SQLiteContentProvider extends ContentProvider
{

    /**
     * Per-thread flag, so each thread tracks its own open transaction.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
