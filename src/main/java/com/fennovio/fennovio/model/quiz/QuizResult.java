package com.fennovio.fennovio.model.quiz;

import com.fennovio.fennovio.model.KeyValue;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Resource;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.TopicSummary;

import java.util.List;

/**
 * Setter is fixed at construction. Due days are set only through setDueDays.
 */
public class QuizResult extends QuizBase {

    /**
     * Boxed, so it stays null until setDueDays runs; unboxing it before then throws.
     */
    private Integer dueDays;
    private String setter;

    public QuizResult(int id, String course, String name, String message, List<Resource> links, List<KeyValue> studyGuides, List<Lesson> questions, List<TopicSummary> answers, String setter, List<Tag> modules, List<Note> topics, String runningHeader) {
        super(id, course, name, message, links, studyGuides, questions, answers, modules, topics, runningHeader);
        this.setter = setter;
    }

    public String getSetter() {
        return setter;
    }

    public void setDueDays(Integer dueDays) {
        this.dueDays = dueDays;
    }

    public Integer getDueDays() {
        return dueDays;
    }
}
