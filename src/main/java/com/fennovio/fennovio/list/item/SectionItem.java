package com.fennovio.fennovio.list.item;

import com.fennovio.fennovio.model.UserRole;

/**
 * Headline, detail, footnote and complete are fixed at construction. Position and total stay 0
 * until setPosition and setTotal are called.
 */
public class SectionItem extends ListItem {

  private String headline;
  private String detail;
  private String footnote;
  private boolean complete;
  private int position;
  private int total;

  public SectionItem(UserRole task, String headline, String detail, String footnote, boolean complete) {
    super(task);
    this.headline = headline;
    this.detail = detail;
    this.footnote = footnote;
    this.complete = complete;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public int getPosition() {
    return position;
  }

  public String getHeadline() {
    return headline;
  }

  public String getFootnote() {
    return footnote;
  }

  public String getDetail() {
    return detail;
  }

  public int getTotal() {
    return total;
  }

  public boolean isComplete() {
    return complete;
  }

  public void setTotal(int total) {
    this.total = total;
  }

}
