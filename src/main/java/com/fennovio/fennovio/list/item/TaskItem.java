package com.fennovio.fennovio.list.item;

import com.fennovio.fennovio.model.CompatibilityStatus;
import com.fennovio.fennovio.model.UserRole;

/**
 * Item with title, subtitle, description, a CompatibilityStatus, a feedback flag and an attempt id.
 * All are set once in the constructor and have no setters.
 */
public class TaskItem extends ListItem {

  private String title;
  private String subtitle;
  private String description;
  private CompatibilityStatus status;
  private boolean feedback;
  private int attemptId;

  public TaskItem(UserRole role, String title, String description, String subtitle,
                  CompatibilityStatus status, boolean completed, boolean feedback, int attemptId) {
    super(role);
    this.title = title;
    this.subtitle = subtitle;
    this.description = description;
    this.status = status;
    this.feedback = feedback;
    this.attemptId = attemptId;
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

  public int getAttemptId() {
    return attemptId;
  }

  public String getTitle() {
    return title;
  }

  public boolean isFeedback() {
    return feedback;
  }

}
