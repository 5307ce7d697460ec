package com.fennovio.fennovio.list.item;

import com.fennovio.fennovio.model.CompatibilityStatus;
import com.fennovio.fennovio.model.UserRole;

/**
 * Item with title, subtitle, description, a CompatibilityStatus, an enabled flag and a count. All
 * are set once in the constructor and have no setters.
 */
public class TaskItem extends ListItem {

  private String title;
  private String subtitle;
  private String description;
  private CompatibilityStatus status;
  private boolean enabled;
  private int count;

  public TaskItem(UserRole task, String title, String description, String subtitle,
                  CompatibilityStatus status, boolean completed, boolean enabled, int count) {
    super(task);
    this.title = title;
    this.subtitle = subtitle;
    this.description = description;
    this.status = status;
    this.enabled = enabled;
    this.count = count;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getDescription() {
    return description;
  }

  public CompatibilityStatus getStatus() {
    return status;
  }

  public int getCount() {
    return count;
  }

  public String getTitle() {
    return title;
  }

  public boolean isEnabled() {
    return enabled;
  }

}
