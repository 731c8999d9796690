package com.pelvalia.util;

import java.util.ArrayList;

/**
 * Holds a raw, untyped list, created empty for each instance.
 */
public class ItemHolder2
{
    private static final String TAG = LogTags.tagFor(ItemHolder2.class);
    private final ArrayList items;


    public ItemHolder2()
    {
        items = new ArrayList();
    }

}
