/*
 * Holds three ints: an id, a label string resource shown as list text, and a value.
 */
package com.pelvalia.adapter;

public class SimpleItem {
    public int itemId;
    public int label;
    public int value;
    
    public SimpleItem(int itemId, int label, int value) {
        this.itemId = itemId;
        this.label = label;
        this.value = value;
    }
}
