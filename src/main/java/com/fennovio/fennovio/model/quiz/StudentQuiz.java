/*
 * Student quiz type that adds no fields or behaviour of its own to QuizBase.
 */
package com.fennovio.fennovio.model.quiz;

import com.fennovio.fennovio.model.KeyValue;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Resource;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.TopicSummary;

import java.util.List;

public class StudentQuiz extends QuizBase {

    /**
     * Forwards the shared quiz fields to QuizBase in that base's parameter order, so studyGuides
     * follows links and runningHeader comes last.
     */
    public StudentQuiz(int id, String course, String name, String message, List<Resource> links, List<KeyValue> studyGuides, List<Lesson> questions, List<TopicSummary> answers, String setter, List<Tag> modules, List<Note> topics, String runningHeader) {
        super(id, course, name, message, links, studyGuides, questions, answers, modules, topics, runningHeader);
    }
}
