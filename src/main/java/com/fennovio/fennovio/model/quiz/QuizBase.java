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
 * Serializable quiz data shared by the teacher, student and result types. Excerpts and restricted
 * are set only through setters, so excerpts stays null and restricted false until then.
 */
public class QuizBase implements Serializable {

    private int id;
    private String course;
    private String name;
    private String message;
    private String runningHeader;
    /**
     * Each link is a Resource, a title and URL pair.
     */
    private List<Resource> links;
    private List<Lesson> questions;
    private List<TopicSummary> answers;
    private List<Tag> modules;
    private List<Note> topics;
    private List<KeyValue> studyGuides;
    private List<Achievement> excerpts;
    private boolean restricted;

    /**
     * The parameter order differs from the field order: studyGuides comes right after links and
     * runningHeader comes last. Subclasses must forward arguments in this order. Lists are kept by
     * reference, not copied.
     */
    public QuizBase(int id,
                    String course,
                    String name,
                    String message,
                    List<Resource> links,
                    List<KeyValue> studyGuides,
                    List<Lesson> questions,
                    List<TopicSummary> answers,
                    List<Tag> modules,
                    List<Note> topics,
                    String runningHeader) {

        this.id = id;
        this.course = course;
        this.name = name;
        this.message = message;
        this.links = links;
        this.studyGuides = studyGuides;
        this.questions = questions;
        this.answers = answers;
        this.modules = modules;
        this.topics = topics;
        this.runningHeader = runningHeader;
    }

    public List<TopicSummary> getAnswers() {
        return answers;
    }

    public String getCourse() {
        return course;
    }

    /**
     * Replaces the whole list rather than merging into it.
     */
    public void setQuestions(List<Lesson> questions) {
        this.questions = questions;
    }

    public int getId() {
        return id;
    }

    public List<Resource> getLinks() {
        return links;
    }

    public String getMessage() {
        return message;
    }

    public List<Tag> getModules() {
        return modules;
    }

    public String getName() {
        return name;
    }

    public List<Lesson> getQuestions() {
        return questions;
    }

    public String getRunningHeader() {
        return runningHeader;
    }

    public List<KeyValue> getStudyGuides() {
        return studyGuides;
    }

    public List<Note> getTopics() {
        return topics;
    }

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * Replaces the whole list, dropping the previous answers.
     */
    public void setAnswers(List<TopicSummary> answers) {
        this.answers = answers;
    }

    public void setExcerpts(List<Achievement> excerpts) {
        this.excerpts = excerpts;
    }

    public List<Achievement> getExcerpts() {
        return excerpts;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }
}
