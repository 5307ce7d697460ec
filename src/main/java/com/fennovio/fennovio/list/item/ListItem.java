package com.fennovio.fennovio.list.item;

import com.fennovio.fennovio.model.UserRole;

/**
 * Base class of the list items, each holding the item it was created for
 * @see TaskItem
 * @see SectionItem
 * @see HeadingItem
 * @see DividerItem
 * @see FooterItem
 */
public abstract class ListItem {

  private UserRole task;

  ListItem(UserRole task) {
    this.task = task;
  }

  public UserRole getTask() {
    return task;
  }

}
