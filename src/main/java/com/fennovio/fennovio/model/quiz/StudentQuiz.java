package com.fennovio.fennovio.model.quiz;

import com.fennovio.fennovio.model.KeyValue;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Resource;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.TopicSummary;

import java.util.List;

/**
 * Adds no fields of its own; all data lives in QuizBase. The arguments are forwarded in the
 * QuizBase constructor's order.
 */
public class StudentQuiz extends QuizBase {

    public StudentQuiz(int number, String name, String subject, String topic, List<Resource> questions, List<KeyValue> hints, List<Lesson> lessons, List<TopicSummary> summaries, String possessive, List<Tag> tags, List<Note> notes, String instructions) {
        super(number, name, subject, topic, questions, hints, lessons, summaries, tags, notes, instructions);
    }
}
