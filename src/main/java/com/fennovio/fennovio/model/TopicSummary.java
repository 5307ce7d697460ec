package com.fennovio.fennovio.model;

import java.io.Serializable;
import java.util.List;

/**
 * Score out of total for a list of topics. The Boolean passed may be null, and unboxing it then
 * throws.
 */
public class TopicSummary implements Serializable {

    private int score;
    private int total;
    private List<String> topics;
    private Boolean passed;

    public TopicSummary(int score, int total, List<String> topics, String summaryTitle, Boolean passed) {
        this.score = score;
        this.total = total;
        this.topics = topics;
        this.passed = passed;
    }

    public int getScore() {
        return score;
    }

    public List<String> getTopics() {
        return topics;
    }

    public int getTotal() {
        return total;
    }

    public Boolean getPassed() {
        return passed;
    }
}
