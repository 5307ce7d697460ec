package com.fennovio.fennovio.model.homework;

import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Tag;

import java.io.Serializable;
import java.util.List;

public class HomeworkTask extends HomeworkBase implements Serializable {

    private String unit;
    private String seed;
    private int questionCount;

    public HomeworkTask(String unit, String unitName, String topic, int questionCount, String seed, List<Tag> tags, List<Note> notes) {
        // The base title is set from the unitName argument. The base id, setter, due days,
        // features and modules are all null for a task.
        super(null, unitName, topic, null, null, null, questionCount, null, null, null);
        this.unit = unit;
        this.seed = seed;
        this.questionCount = questionCount;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public String getSeed() {
        return seed;
    }

    public String getUnit() {
        return unit;
    }
}
