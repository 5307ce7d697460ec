package com.fennovio.fennovio.model.homework;

import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Tag;

import java.io.Serializable;
import java.util.List;

public class HomeworkTask extends HomeworkBase implements Serializable {

    private String name;
    private String url;
    private int count;

    public HomeworkTask(String name, String subject, String topic, int count, String url, List<Tag> tags, List<Note> notes) {
        // The base title is set from the subject argument. The base order, description, duration,
        // tags and attachments are all null for a task.
        super(null, subject, topic, null, null, null, count, null, null, null);
        this.name = name;
        this.url = url;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
