package com.fennovio.fennovio.model.homework;

import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Tag;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable base for homework items. Order and duration are boxed and may be null, as
 * HomeworkTask passes null for both.
 */
public class HomeworkBase implements Serializable {

    private Integer order;
    private String title;
    private String description;
    private Integer duration;
    /**
     * Tags are plain strings, while attachments are Tag objects.
     */
    private List<String> tags;
    private List<Tag> attachments;

    public HomeworkBase(Integer order, String title, String subject, String topic, String description, Integer duration, int comments, List<String> tags, List<Tag> attachments, List<Note> notes) {
        // Lists are stored as passed, not copied, so later changes by the caller show through the
        // getters.
        this.order = order;
        this.title = title;
        this.description = description;
        this.duration = duration;
        this.tags = tags;
        this.attachments = attachments;
    }

    public Integer getDuration() {
        return duration;
    }

    public List<String> getTags() {
        return tags;
    }

    public Integer getOrder() {
        return order;
    }

    public List<Tag> getAttachments() {
        return attachments;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
