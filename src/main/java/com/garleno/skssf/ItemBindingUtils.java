/*
 * Abstract hook: each subclass decides which cursor columns go into which views of a row.
 */
package com.garleno.skssf;

import android.database.Cursor;
import android.view.View;

/** Fills a list row's views from the entry a cursor stands on. */
public abstract class ItemBindingUtils {

    public abstract void bindItem(View row, Cursor entry);
}
