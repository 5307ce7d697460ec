/*
 * Heading row; the constructor hands only the role to ListItem.
 */
package com.fennovio.fennovio.list.item;

import com.fennovio.fennovio.model.UserRole;

public class HeadingItem extends ListItem {

  public HeadingItem(UserRole role, int sectionSize) {
    super(role);
  }

}
