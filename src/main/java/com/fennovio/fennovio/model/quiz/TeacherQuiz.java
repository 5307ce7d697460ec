package com.fennovio.fennovio.model.quiz;

import com.fennovio.fennovio.model.KeyValue;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Resource;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.TopicSummary;

import java.util.List;

public class TeacherQuiz extends QuizBase {

    private String teacherName;

    /**
     * Forwards the shared quiz fields to QuizBase in its order and keeps teacherName. The trailing
     * arguments here are tags, notes and instructions, coming after teacherName.
     */
    public TeacherQuiz(int number, String name, String subject, String topic, List<Resource> questions, List<KeyValue> hints, List<Lesson> lessons, List<TopicSummary> summaries, String possessive, String teacherName, List<Tag> tags, List<Note> notes, String instructions) {
        super(number, name, subject, topic, questions, hints, lessons, summaries, tags, notes, instructions);
        this.teacherName = teacherName;
    }

    public String getTeacherName() {
        return teacherName;
    }
}
