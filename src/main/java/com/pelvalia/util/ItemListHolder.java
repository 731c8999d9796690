/*
 * Each instance starts with its own empty ArrayList; the class offers nothing beyond the
 * constructor.
 */
package com.pelvalia.util;

import java.util.ArrayList;

/**
 * Holds a raw, untyped list, created empty for each instance.
 */
public class ItemListHolder
{
    private static final String TAG = LogTags.tagFor(ItemListHolder.class);
    private final ArrayList items;


    public ItemListHolder()
    {
        items = new ArrayList();
    }

}
