package com.fennovio.fennovio.model;

import java.io.Serializable;
import java.util.List;

/**
 * Only code, number, subject, summary and notes come from the constructor. Title, description and
 * rank stay null until their setters run, and locked stays false.
 */
public class Lesson implements Serializable {

    private String title;
    /**
     * Boxed, so it is null until setRank is called; unboxing it before then throws.
     */
    private Integer rank;
    private String code;
    private int number;
    private String subject;
    private String description;
    private boolean locked;
    private boolean done;
    /**
     * Set by the constructor and replaceable later through setSummary.
     */
    private TopicSummary summary;
    private List<String> notes;

    public Lesson(int number, String subject, TopicSummary topicSummary, String code, List<String> notes) {
        this.code = code;
        this.number = number;
        this.subject = subject;
        this.summary = topicSummary;
        this.notes = notes;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public List<String> getNotes() {
        return notes;
    }

    public boolean isDone() {
        return done;
    }

    public String getTitle() {
        return title;
    }

    public Integer getRank() {
        return rank;
    }

    public String getCode() {
        return code;
    }

    public int getNumber() {
        return number;
    }

    public String getSubject() {
        return subject;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getDescription() {
        return description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public TopicSummary getSummary() {
        return summary;
    }

    public void setSummary(TopicSummary summary) {
        this.summary = summary;
    }
}
