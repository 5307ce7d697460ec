package com.fennovio.fennovio.model.homework;

import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Tag;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable base for homework items. Id and dueDays are boxed and may be null, as
 * HomeworkTask passes null for both.
 */
public class HomeworkBase implements Serializable {

    private Integer id;
    private String title;
    private String setter;
    private Integer dueDays;
    /**
     * Features are plain strings, while modules are Tag objects.
     */
    private List<String> features;
    private List<Tag> modules;

    public HomeworkBase(Integer id, String title, String description, String course, String setter, Integer dueDays, int questionCount, List<String> features, List<Tag> modules, List<Note> topics) {
        // Lists are stored as passed, not copied, so later changes by the caller show through the
        // getters.
        this.id = id;
        this.title = title;
        this.setter = setter;
        this.dueDays = dueDays;
        this.features = features;
        this.modules = modules;
    }

    public Integer getDueDays() {
        return dueDays;
    }

    public List<String> getFeatures() {
        return features;
    }

    public Integer getId() {
        return id;
    }

    public List<Tag> getModules() {
        return modules;
    }

    public String getTitle() {
        return title;
    }

    public String getSetter() {
        return setter;
    }
}
