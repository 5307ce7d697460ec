package com.fennovio.fennovio.model.quiz;

import com.fennovio.fennovio.model.KeyValue;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Resource;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.TopicSummary;

import java.util.List;

/**
 * Feedback is fixed at construction. Score is set only through setScore.
 */
public class QuizResult extends QuizBase {

    /**
     * Boxed, so it stays null until setScore runs; unboxing it before then throws.
     */
    private Integer score;
    private String feedback;

    public QuizResult(int number, String name, String subject, String topic, List<Resource> questions, List<KeyValue> hints, List<Lesson> lessons, List<TopicSummary> summaries, String feedback, List<Tag> tags, List<Note> notes, String instructions) {
        super(number, name, subject, topic, questions, hints, lessons, summaries, tags, notes, instructions);
        this.feedback = feedback;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public Integer getScore() {
        return score;
    }
}
