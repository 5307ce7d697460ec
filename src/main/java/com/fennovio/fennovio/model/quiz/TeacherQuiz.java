package com.fennovio.fennovio.model.quiz;

import com.fennovio.fennovio.model.KeyValue;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Resource;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.TopicSummary;

import java.util.List;

public class TeacherQuiz extends QuizBase {

    private String type;

    /**
     * Forwards the shared quiz fields to QuizBase in its order and keeps type. The trailing
     * arguments here are modules, topics and runningHeader, coming after type.
     */
    public TeacherQuiz(int id, String course, String name, String message, List<Resource> links, List<KeyValue> studyGuides, List<Lesson> questions, List<TopicSummary> answers, String createdDate, String type, List<Tag> modules, List<Note> topics, String runningHeader) {
        super(id, course, name, message, links, studyGuides, questions, answers, modules, topics, runningHeader);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
