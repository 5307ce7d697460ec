/*
 * Builds a fixed set of sample courses, summaries and lessons once, as static fields, and hands
 * them out through three list methods keyed by an int phase. Java initialises the static fields
 * top to bottom, so the strings, counts, tags and notes exist before the HomeworkBase,
 * HomeworkTask and TeacherLesson objects that take them. Each list method returns a new ArrayList,
 * but its entries are the shared static objects. A change one caller makes to an entry is
 * therefore seen by every later caller and by every other list that holds it.
 */
package com.fennovio.fennovio.mock;

import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.UserRole;
import com.fennovio.fennovio.model.homework.HomeworkBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CourseCatalog {
    /**
     * Shared text for the fixtures below; longDescription fills two constructor positions on every
     * course and lesson, and on classicsCourse as well.
     */
    static String
            courseType = "course",
            quickTestTitle = "Quick test",
            quickTestDescription = "Questions on a random topic",
            longDescription = "Lots of long and detailed questions on a large number of different random topics all concerning the Sciences in one form or another",
            biologyName = "Biology",
            gcseGeographyName = "GCSE Geography",
            classicsName = "Classical Civilization and Ancient Languages (Modern Syllabus Autumn 2020)",

            otherTeacherName = "Mr. Grey",
            mainTeacherName = "Mrs. Green",
            lieutenantName = "Lieutenant-Colonel Bartholomew Featherstone-Whitmore esq.";

    /**
     * One count passed to all four courses, all four lessons and all three summaries, so changing
     * it here changes every fixture at once.
     */
    static int questionCount = 4;
    /**
     * These three values fill the same constructor position on the course and lesson fixtures: one
     * negative, one null and one positive. noDueDays is an Integer so null can be passed; if
     * the receiving parameter were an int, unboxing would throw NullPointerException while the
     * class initialises.
     */
    static Integer
            futureDueDays = 12,
            pastDueDays = -8,
            noDueDays = null;
    /**
     * A plain string, not a parsed date, handed unchanged to every TeacherLesson below.
     */
    static String createdDate = "14/02/20";
    static UserRole
            assistantMode = UserRole.SMART_ASSISTANT,
            selfSetMode = UserRole.SELF_SET;

    /**
     * Each tag and note is a single instance that sits in several of the lists below;
     * biologyTopic, for example, is reached through both biologyTopics and allTopics.
     */
    static Tag
            biologyTopic = new Tag("Biology",1),
            naturalWorldTopic = new Tag("Our natural world",2),
            humanEnvironmentTopic = new Tag("The human environment and all its surroundings and physical characteristics in the natural world",3);

    /**
     * Arrays.asList gives fixed-size lists backed by an array: set works, but add or remove throws
     * UnsupportedOperationException. The same list object is passed to several constructors below.
     */
    static List<Tag>
            biologyTopics = Arrays.asList(biologyTopic),
            environmentTopics = Arrays.asList(naturalWorldTopic, humanEnvironmentTopic),
            allTopics = Arrays.asList(biologyTopic, naturalWorldTopic, humanEnvironmentTopic);

    static Note
            microscopySubtopic = new Note("Microscopy",1),
            urbanisationSubtopic = new Note("Urbanisation as a global process",2),
            landscapeSubtopic = new Note("United Kingdom landscapes and physical and human processes together with all their various properties",3);

    static List<Note>
            microscopySubtopics = Arrays.asList(microscopySubtopic),
            urbanSubtopics = Arrays.asList(urbanisationSubtopic, landscapeSubtopic),
            allSubtopics = Arrays.asList(microscopySubtopic, urbanisationSubtopic, landscapeSubtopic);

    /**
     * extendedSections is standardSections plus one more entry; only fourthCourse and
     * fourthAssignment take it.
     */
    static List<String>
            standardSections = Arrays.asList("core", "reasonings", "excerpts"),
            extendedSections = Arrays.asList("core", "reasonings", "excerpts", "formulae");

    /**
     * These must stay below every field they read: Java rejects a forward reference by simple name
     * in a static initialiser, and a class-qualified one would read null. firstCourse takes
     * pastDueDays, secondCourse noDueDays, and the last two futureDueDays.
     */
    static HomeworkBase
            firstCourse = new HomeworkBase(1, longDescription, longDescription, courseType, mainTeacherName, pastDueDays, questionCount, standardSections, biologyTopics, microscopySubtopics),
            secondCourse = new HomeworkBase(2, longDescription, longDescription, courseType, otherTeacherName, noDueDays, questionCount, standardSections, allTopics, allSubtopics),
            thirdCourse = new HomeworkBase(3, longDescription, longDescription, courseType, lieutenantName, futureDueDays, questionCount, standardSections, environmentTopics, urbanSubtopics),
            fourthCourse = new HomeworkBase(4, longDescription, longDescription, courseType, mainTeacherName, futureDueDays, questionCount, extendedSections, allTopics, microscopySubtopics);

    /**
     * The three summaries differ only in their name and description text; all share questionCount
     * and the same trailing arguments.
     */
    static com.fennovio.fennovio.model.homework.HomeworkTask
            biologyCourse = new com.fennovio.fennovio.model.homework.HomeworkTask(biologyName, quickTestTitle, quickTestTitle, questionCount, "1", null, null),
            geographyCourse = new com.fennovio.fennovio.model.homework.HomeworkTask(gcseGeographyName, quickTestDescription, quickTestDescription, questionCount, "1", null, null),
            classicsCourse = new com.fennovio.fennovio.model.homework.HomeworkTask(classicsName, longDescription, longDescription, questionCount, "1", null, null);

    /**
     * These follow the same four-entry pattern as the courses above, plus a start date and a role.
     * The role alternates between assistantMode and selfSetMode.
     */
    static com.fennovio.fennovio.model.homework.TeacherLesson
            firstAssignment = new com.fennovio.fennovio.model.homework.TeacherLesson(1, longDescription, longDescription, courseType, mainTeacherName, pastDueDays, questionCount, standardSections, createdDate, assistantMode, biologyTopics, microscopySubtopics),
            secondAssignment = new com.fennovio.fennovio.model.homework.TeacherLesson(2, longDescription, longDescription, courseType, otherTeacherName, noDueDays, questionCount, standardSections, createdDate, selfSetMode, allTopics, allSubtopics),
            thirdAssignment = new com.fennovio.fennovio.model.homework.TeacherLesson(3, longDescription, longDescription, courseType, lieutenantName, futureDueDays, questionCount, standardSections, createdDate, assistantMode, environmentTopics, urbanSubtopics),
            fourthAssignment = new com.fennovio.fennovio.model.homework.TeacherLesson(4, longDescription, longDescription, courseType, mainTeacherName, futureDueDays, questionCount, extendedSections, createdDate, selfSetMode, allTopics, microscopySubtopics);

    /**
     * Phase 0 gives an empty list. Every other value, negatives included, gives the three
     * summaries in the order biology, geography, classics, so listSummaries(-1) and
     * listSummaries(7) both return three entries.
     */
    public static ArrayList<com.fennovio.fennovio.model.homework.HomeworkTask> listSummaries(int phase) {
        ArrayList<com.fennovio.fennovio.model.homework.HomeworkTask> homeworkTasks = new ArrayList<>();
        switch (phase) {
            case 0:
                break;
            default:
                homeworkTasks.add(biologyCourse);
                homeworkTasks.add(geographyCourse);
                homeworkTasks.add(classicsCourse);
        }
        return homeworkTasks;
    }

    /**
     * For phases 1 to 5 and 12 the list length equals the phase. Any other phase, such as 0, 6 or
     * 13, matches no case and there is no default, so it returns an empty list. Repeated entries
     * are one object: the 12-entry list holds firstAssignment five times, not five copies.
     */
    public static ArrayList<com.fennovio.fennovio.model.homework.TeacherLesson> listAssignments(int phase) {
        ArrayList<com.fennovio.fennovio.model.homework.TeacherLesson> teacherTasks = new ArrayList<>();
        switch (phase) {
            case 12: {
                teacherTasks.add(firstAssignment);
                teacherTasks.add(secondAssignment);
                teacherTasks.add(thirdAssignment);
                teacherTasks.add(fourthAssignment);
                teacherTasks.add(firstAssignment);
                teacherTasks.add(firstAssignment);
                teacherTasks.add(secondAssignment);
                teacherTasks.add(thirdAssignment);
                teacherTasks.add(fourthAssignment);
                teacherTasks.add(firstAssignment);
                teacherTasks.add(firstAssignment);
                teacherTasks.add(secondAssignment);
                break;
            }
            case 5:
                teacherTasks.add(firstAssignment);
                teacherTasks.add(secondAssignment);
                teacherTasks.add(thirdAssignment);
                teacherTasks.add(fourthAssignment);
                teacherTasks.add(firstAssignment);
                break;
            case 4:
                teacherTasks.add(secondAssignment);
                teacherTasks.add(thirdAssignment);
                teacherTasks.add(fourthAssignment);
                teacherTasks.add(firstAssignment);
                break;
            case 3:
                teacherTasks.add(secondAssignment);
                teacherTasks.add(fourthAssignment);
                teacherTasks.add(firstAssignment);
                break;
            case 2:
                teacherTasks.add(secondAssignment);
                teacherTasks.add(firstAssignment);
                break;
            case 1:
                teacherTasks.add(firstAssignment);
                break;
        }
        return teacherTasks;
    }

    /**
     * Phases 1 to 6 give that many entries and any other phase an empty list; from phase 2 upward
     * firstCourse is always last. Phase 5 holds thirdCourse twice, and phase 6 holds both
     * thirdCourse and fourthCourse twice, each as the same object.
     */
    public static ArrayList<HomeworkBase> listCourses(int phase) {
        ArrayList<HomeworkBase> courses = new ArrayList<>();
        switch (phase) {
            case 6: {
                courses.add(fourthCourse);
                courses.add(secondCourse);
                courses.add(thirdCourse);
                courses.add(fourthCourse);
                courses.add(thirdCourse);
                courses.add(firstCourse);
                break;
            }
            case 5: {
                courses.add(secondCourse);
                courses.add(thirdCourse);
                courses.add(fourthCourse);
                courses.add(thirdCourse);
                courses.add(firstCourse);
                break;
            }
            case 4: {
                courses.add(secondCourse);
                courses.add(fourthCourse);
                courses.add(thirdCourse);
                courses.add(firstCourse);
                break;
            }
            case 3:
                courses.add(fourthCourse);
                courses.add(thirdCourse);
                courses.add(firstCourse);
                break;
            case 2:
                courses.add(fourthCourse);
                courses.add(firstCourse);
                break;
            case 1:
                courses.add(fourthCourse);
                break;
        }

        return courses;
    }
}
