/*
 * Creates an empty ArrayList and HashSet when constructed; the class has no other members.
 */
package com.pelvalia.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ItemHolder {
  private ArrayList items;

  private Set uniqueItems;

  public ItemHolder() {
    items = new ArrayList();
    uniqueItems = new HashSet();
  }

}
