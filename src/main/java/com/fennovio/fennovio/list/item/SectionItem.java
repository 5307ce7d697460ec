/*
 * Holds one section row of the list: headline, detail and seed text plus a completion flag, with
 * the UserRole kept by ListItem. The two ids are the only mutable state and are written later
 * through their setters.
 */
package com.fennovio.fennovio.list.item;

import com.fennovio.fennovio.model.UserRole;

/**
 * Headline, detail, seed and complete are fixed at construction. Assessment and attempt ids stay 0
 * until setAssessmentId and setAttemptId are called.
 */
public class SectionItem extends ListItem {

  private String headline;
  private String detail;
  private String seed;
  private boolean complete;
  private int assessmentId;
  private int attemptId;

  /**
   * Strings are stored as given, null included, with no checks.
   */
  public SectionItem(UserRole role, String headline, String detail, String seed, boolean complete) {
    super(role);
    this.headline = headline;
    this.detail = detail;
    this.seed = seed;
    this.complete = complete;
  }

  /**
   * Either id setter may be called any number of times, in any order; the last value written is
   * what the getter returns.
   */
  public void setAssessmentId(int assessmentId) {
    this.assessmentId = assessmentId;
  }

  public int getAssessmentId() {
    return assessmentId;
  }

  public String getHeadline() {
    return headline;
  }

  public String getSeed() {
    return seed;
  }

  public String getDetail() {
    return detail;
  }

  public int getAttemptId() {
    return attemptId;
  }

  public boolean isComplete() {
    return complete;
  }

  public void setAttemptId(int attemptId) {
    this.attemptId = attemptId;
  }

}
