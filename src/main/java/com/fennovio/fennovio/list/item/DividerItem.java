/*
 * Section divider row that carries only the inherited UserRole.
 */
package com.fennovio.fennovio.list.item;

import com.fennovio.fennovio.model.UserRole;

public class DividerItem extends ListItem {

  public DividerItem(UserRole role) {
    super(role);
  }

}
