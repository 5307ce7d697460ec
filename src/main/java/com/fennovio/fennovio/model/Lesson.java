package com.fennovio.fennovio.model;

import java.io.Serializable;
import java.util.List;

/**
 * Only imageUrl, id, text, answer and choices come from the constructor. Explanation, unit and
 * excerptId stay null until their setters run, and numeric stays false.
 */
public class Lesson implements Serializable {

    private String explanation;
    /**
     * Boxed, so it is null until setExcerptId is called; unboxing it before then throws.
     */
    private Integer excerptId;
    private String imageUrl;
    private int id;
    private String text;
    private String unit;
    private boolean numeric;
    private boolean formula;
    /**
     * Set by the constructor and replaceable later through setAnswer.
     */
    private TopicSummary answer;
    private List<String> choices;

    public Lesson(int id, String text, TopicSummary answer, String imageUrl, List<String> choices) {
        this.imageUrl = imageUrl;
        this.id = id;
        this.text = text;
        this.answer = answer;
        this.choices = choices;
    }

    public void setExcerptId(Integer excerptId) {
        this.excerptId = excerptId;
    }

    public List<String> getChoices() {
        return choices;
    }

    public boolean isFormula() {
        return formula;
    }

    public String getExplanation() {
        return explanation;
    }

    public Integer getExcerptId() {
        return excerptId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isNumeric() {
        return numeric;
    }

    public String getUnit() {
        return unit;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setNumeric(boolean numeric) {
        this.numeric = numeric;
    }

    public TopicSummary getAnswer() {
        return answer;
    }

    public void setAnswer(TopicSummary answer) {
        this.answer = answer;
    }
}
