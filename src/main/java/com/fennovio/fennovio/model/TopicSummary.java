package com.fennovio.fennovio.model;

import java.io.Serializable;
import java.util.List;

/**
 * An answer's id, its question's id and the correct answers. The Boolean result may be null, and
 * unboxing it then throws.
 */
public class TopicSummary implements Serializable {

    private int answerId;
    private int questionId;
    private List<String> correctAnswers;
    private Boolean result;

    public TopicSummary(int answerId, int questionId, List<String> correctAnswers, String givenAnswer, Boolean result) {
        this.answerId = answerId;
        this.questionId = questionId;
        this.correctAnswers = correctAnswers;
        this.result = result;
    }

    public int getAnswerId() {
        return answerId;
    }

    public List<String> getCorrectAnswers() {
        return correctAnswers;
    }

    public int getQuestionId() {
        return questionId;
    }

    public Boolean getResult() {
        return result;
    }
}
