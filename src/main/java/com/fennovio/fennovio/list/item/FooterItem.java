/*
 * Footer row that carries only the inherited UserRole.
 */
package com.fennovio.fennovio.list.item;

import com.fennovio.fennovio.model.UserRole;

public class FooterItem extends ListItem {

  public FooterItem(UserRole role) {
    super(role);
  }

}
