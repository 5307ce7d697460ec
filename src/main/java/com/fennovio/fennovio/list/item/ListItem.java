package com.fennovio.fennovio.list.item;

import com.fennovio.fennovio.model.UserRole;

/**
 * Base class of the list items, each holding the UserRole of the section it belongs to
 * @see TaskItem
 * @see SectionItem
 * @see HeadingItem
 * @see DividerItem
 * @see FooterItem
 */
public abstract class ListItem {

  private UserRole role;

  ListItem(UserRole role) {
    this.role = role;
  }

  public UserRole getRole() {
    return role;
  }

}
