/*
 * A mutable holder for one String, which callers read and write directly through the public field.
 */
package com.pelvalia.util;

public class ValueHolder
{
    public String value;
}
