package com.fennovio.fennovio.model.quiz;

import com.fennovio.fennovio.model.Achievement;
import com.fennovio.fennovio.model.KeyValue;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Resource;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.TopicSummary;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable quiz data shared by the teacher, student and result types. Sections and completed
 * are set only through setters, so sections stays null and completed false until then.
 */
public class QuizBase implements Serializable {

    private int number;
    private String name;
    private String subject;
    private String topic;
    private String instructions;
    /**
     * Each question is a Resource, a title and URL pair.
     */
    private List<Resource> questions;
    private List<Lesson> lessons;
    private List<TopicSummary> summaries;
    private List<Tag> tags;
    private List<Note> notes;
    private List<KeyValue> hints;
    private List<Achievement> sections;
    private boolean completed;

    /**
     * The parameter order differs from the field order: hints comes right after questions and
     * instructions comes last. Subclasses must forward arguments in this order. Lists are kept by
     * reference, not copied.
     */
    public QuizBase(int number,
                    String name,
                    String subject,
                    String topic,
                    List<Resource> questions,
                    List<KeyValue> hints,
                    List<Lesson> lessons,
                    List<TopicSummary> summaries,
                    List<Tag> tags,
                    List<Note> notes,
                    String instructions) {

        this.number = number;
        this.name = name;
        this.subject = subject;
        this.topic = topic;
        this.questions = questions;
        this.hints = hints;
        this.lessons = lessons;
        this.summaries = summaries;
        this.tags = tags;
        this.notes = notes;
        this.instructions = instructions;
    }

    public List<TopicSummary> getSummaries() {
        return summaries;
    }

    public String getName() {
        return name;
    }

    /**
     * Replaces the whole list rather than merging into it.
     */
    public void setLessons(List<Lesson> lessons) {
        this.lessons = lessons;
    }

    public int getNumber() {
        return number;
    }

    public List<Resource> getQuestions() {
        return questions;
    }

    public String getTopic() {
        return topic;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public String getSubject() {
        return subject;
    }

    public List<Lesson> getLessons() {
        return lessons;
    }

    public String getInstructions() {
        return instructions;
    }

    public List<KeyValue> getHints() {
        return hints;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Replaces the whole list, dropping the previous summaries.
     */
    public void setSummaries(List<TopicSummary> summaries) {
        this.summaries = summaries;
    }

    public void setSections(List<Achievement> sections) {
        this.sections = sections;
    }

    public List<Achievement> getSections() {
        return sections;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
