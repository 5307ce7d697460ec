/*
 * Holds sample text, tags, notes, resources, shortcuts, passages and four Lesson objects as static
 * fields, and assembles one QuizResult from them in buildTest. Each call creates a new QuizResult,
 * but it is wired to the same static lists. buildTest then edits the four shared Lesson objects
 * through their setters before it returns. Every call writes the same values again, and any code
 * holding one of these Lesson objects sees the edits.
 */
package com.fennovio.fennovio.mock;

import com.fennovio.fennovio.model.Achievement;
import com.fennovio.fennovio.model.KeyValue;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Resource;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.TopicSummary;
import com.fennovio.fennovio.model.quiz.QuizResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LessonFixtures {
    /**
     * Question text and answer strings for the Lesson fixtures; the four heightAnswer strings
     * differ only in the order of m and g and in the division character used.
     */
    static String
            englishLiteratureTitle = "GCSE English Literature",
            loremHtml = "<b>Lorem</b> ipsum dolor sit<sub>2</sub> amet<sup>3</sup>, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Interdum consectetur libero id faucibus nisl. Sed enim ut sem viverra aliquet eget sit amet. Nunc faucibus a pellentesque sit amet porttitor eget dolor morbi. Semper auctor neque vitae tempus quam. <i>Lorem</i> ipsum dolor sit amet. Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt. Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Interdum consectetur libero id faucibus nisl. Sed enim ut sem viverra aliquet eget sit amet.",
            loremSummary = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.",
            loremBody = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore " +
                    "et dolore magna aliqua. Interdum consectetur libero id faucibus nisl. Sed enim ut sem viverra aliquet " +
                    "eget sit amet. Nunc faucibus a pellentesque sit amet porttitor eget dolor morbi. Semper auctor neque vitae " +
                    "tempus quam. Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut " +
                    "labore et dolore magna aliqua. Interdum consectetur libero id faucibus nisl. Sed enim ut sem viverra aliquet " +
                    "eget sit amet. Nunc faucibus a pellentesque sit amet porttitor eget dolor morbi. Semper auctor neque vitae " +
                    "tempus quam. Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut " +
                    "labore et dolore magna aliqua. Interdum consectetur libero id faucibus nisl. Sed enim ut sem viverra aliquet " +
                    "eget sit amet. Nunc faucibus a pellentesque sit amet porttitor eget dolor morbi. Semper auctor neque vitae " +
                    "tempus quam. Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut " +
                    "labore et dolore magna aliqua. Interdum consectetur libero id faucibus nisl. Sed enim ut sem viverra aliquet " +
                    "eget sit amet. Nunc faucibus a pellentesque sit amet porttitor eget dolor morbi. " +
                    "Interdum consectetur libero id faucibus nisl. Sed enim ut sem viverra aliquet " +
                    "eget sit amet. Nunc faucibus a pellentesque sit amet porttitor eget dolor morbi. Semper auctor neque vitae " +
                    "tempus quam. <b>Lorem</b> ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut " +
                    "labore et dolore magna aliqua. Interdum consectetur libero id faucibus nisl. Sed enim ut sem viverra aliquet " +
                    "eget sit amet. Nunc faucibus a pellentesque sit amet porttitor eget dolor morbi. Semper auctor neque vitae " +
                    "tempus quam. Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut " +
                    "labore et dolore magna aliqua. Interdum consectetur libero id faucibus nisl. Sed enim ut sem viverra aliquet " +
                    "eget sit amet. Nunc faucibus a pellentesque sit amet porttitor eget dolor morbi. Semper auctor neque vitae " +
                    "tempus quam.",
            extractQuestion = "In what city is this extract set?",
            microscopeKeyword = "electron microscope",
            electronKeyword = "electron",
            useMicroscopeKeyword = "use electron microscope",
            transmissionKeyword = "transmission electron microscope",
            scanningKeyword = "scanning electron microscope",
            gravityExplanation = "The equation below is used to calculate the gravitational potential energy of an object raised above ground level. You can rearrange this equation to find the height of the object. Enter the symbol equation you would use to find the height instead of the gravitational potential energy.\n<i>E<sub>p</sub></i> = <i> m g h </i>",
            heightAnswerOne = "h=Ep/mg",
            heightAnswerTwo = "h=Ep/gm",
            heightAnswerThree = "h=Ep\u00f7mg",
            heightAnswerFour = "h=Ep\u00f7gm",
            teacherName = "Mr. Brown",
            englishSubject = "GCSE English",
            cellTopics = "Cells; Components of a Cell"
            ;

    /**
     * Unlike the matching tags and notes in CourseCatalog, each of these takes 1 as its second
     * argument. They are separate instances, so edits to them never reach the CourseCatalog
     * objects.
     */
    static Tag
            languageTopic = new Tag("Language",1),
            naturalWorldTopic = new Tag("Our natural world",1),
            humanEnvironmentTopic = new Tag("The human environment and all its surroundings and physical characteristics in the natural world",1);

    static Note
            microscopySubtopic = new Note("Microscopy",1),
            urbanisationSubtopic = new Note("Urbanisation as a global process",1),
            landscapeSubtopic = new Note("United Kingdom landscapes and physical and human processes together with all their various characteristics",1);

    static List<Tag>
            languageTopics = Arrays.asList(languageTopic),
            environmentTopics = Arrays.asList(naturalWorldTopic, humanEnvironmentTopic),
            allTopics = Arrays.asList(languageTopic, naturalWorldTopic, humanEnvironmentTopic);

    static List<Note>
            microscopySubtopics = Arrays.asList(microscopySubtopic),
            urbanSubtopics = Arrays.asList(urbanisationSubtopic, landscapeSubtopic),
            allSubtopics = Arrays.asList(microscopySubtopic, urbanisationSubtopic, landscapeSubtopic);

    /**
     * Each resource pairs a short label with an address; the KeyValue shortcuts below repeat the
     * same pairs as a different type.
     */
    static Resource
            bbcLink = new Resource("bbc","https://www.bbc.co.uk"),
            googleLink = new Resource("google","https://www.google.com"),
            bingLink = new Resource("bing","https://www.bing.com"),
            airbnbLink = new Resource("airbnb","https://www.airbnb.com"),
            twitterLink = new Resource("twitter","https://www.twitter.com"),
            facebookLink = new Resource("facebook","https://www.facebook.com");

    /**
     * basicLinks, basicShortcuts and emptyAnswers are growable ArrayLists shared by every reader
     * of the field, while the Arrays.asList lists are fixed-size.
     */
    static List<Resource>
            basicLinks = new ArrayList<>(),
            firstTwoLinks = Arrays.asList(bbcLink,googleLink),
            fullLinks = Arrays.asList(bbcLink,googleLink,bingLink,airbnbLink,twitterLink,facebookLink,bbcLink);

    static KeyValue
            bbcShortcut = new KeyValue("bbc","https://www.bbc.co.uk"),
            googleShortcut = new KeyValue("google","https://www.google.com"),
            bingShortcut = new KeyValue("bing","https://www.bing.com"),
            airbnbShortcut = new KeyValue("airbnb","https://www.airbnb.com"),
            twitterShortcut = new KeyValue("twitter","https://www.twitter.com"),
            facebookShortcut = new KeyValue("facebook","https://www.facebook.com");

    static List<KeyValue>
            basicShortcuts = new ArrayList<>(),
            firstTwoShortcuts = Arrays.asList(bbcShortcut,googleShortcut),
            fullShortcuts = Arrays.asList(bingShortcut,googleShortcut,bingShortcut,airbnbShortcut,twitterShortcut,facebookShortcut,bbcShortcut);

    /**
     * Passages of increasing length, built from loremSummary, loremHtml and loremBody in that
     * order; buildTest attaches all three through the passages list.
     */
    static Achievement
            shortPassage = new Achievement(loremSummary,1),
            mediumPassage = new Achievement(loremHtml,2),
            passageThree = new Achievement(loremBody,3);

    static List<Achievement>
            passages = Arrays.asList(shortPassage,mediumPassage,passageThree);

    /**
     * Only microscopeQuestion and stormQuestion take one of these image URLs; the microscope
     * lesson gets the circulation image.
     */
    static String
            stormImageUrl = "https://www.lessons.example/images/question/tropical_storm_formation_20180608.png",
            circulationImageUrl = "https://www.lessons.example/images/question/atmospheric_circulation3_20181025.png";

    /**
     * One TopicSummary object is the answer of all four lessons and the single entry of
     * displayAnswer, so any change to it shows up everywhere it is held.
     */
    static TopicSummary
            correctAnswer = new TopicSummary(1,1, Arrays.asList("optical instrument","optics"),"correct",false);

    static List<TopicSummary>
            emptyAnswers = new ArrayList<>(),
            displayAnswer = Arrays.asList(correctAnswer);

    /**
     * All four lessons take 1 as their first argument and share correctAnswer. gravityQuestion and
     * plainQuestion pass null for the image URL, and stormQuestion and plainQuestion pass null for
     * the list of strings.
     */
    static Lesson
            microscopeQuestion = new Lesson(1,extractQuestion, correctAnswer,circulationImageUrl,Arrays.asList(microscopeKeyword,electronKeyword,useMicroscopeKeyword,transmissionKeyword,scanningKeyword)),
            stormQuestion = new Lesson(1,extractQuestion, correctAnswer,stormImageUrl,null),
            gravityQuestion = new Lesson(1,gravityExplanation, correctAnswer,null,Arrays.asList(heightAnswerOne,heightAnswerTwo,heightAnswerThree,heightAnswerFour,scanningKeyword)),
            plainQuestion = new Lesson(1,extractQuestion, correctAnswer,null,null);

    /**
     * Holds only plainQuestion, so the result from buildTest is given one lesson.
     */
    static List<Lesson>
            questionList = Arrays.asList(plainQuestion);

    /**
     * Not final: buildTest reads it at call time, so assigning it elsewhere changes the due days
     * of every later result.
     */
    static int dueDays = 1;

    /**
     * The phase argument is never read, so the result does not depend on it. questionList holds
     * the very plainQuestion object, so the setter calls made after the QuizResult is built still
     * land on the lesson in that list.
     */
    public static QuizResult buildTest(int phase) {
        QuizResult testResult = new QuizResult(1,englishSubject, cellTopics, loremSummary,firstTwoLinks,firstTwoShortcuts,questionList,emptyAnswers,teacherName,allTopics,allSubtopics,englishLiteratureTitle);
        // These calls change the static Lesson objects themselves. stormQuestion,
        // microscopeQuestion and gravityQuestion are not in questionList, but every other holder
        // of them sees the new excerpt id and explanation.
        plainQuestion.setExcerptId(3);
        stormQuestion.setExcerptId(3);
        microscopeQuestion.setExcerptId(1);
        gravityQuestion.setExcerptId(3);
        // Only plainQuestion gets a unit and the numeric flag.
        plainQuestion.setUnit("kg");
        plainQuestion.setNumeric(true);
        // All four lessons receive the same loremSummary explanation. A repeat call writes
        // identical values, so the outcome does not depend on how often buildTest runs.
        plainQuestion.setExplanation(loremSummary);
        stormQuestion.setExplanation(loremSummary);
        microscopeQuestion.setExplanation(loremSummary);
        gravityQuestion.setExplanation(loremSummary);
        // Attaches the shared passages list, so every result from this method holds the same three
        // Achievement objects.
        testResult.setExcerpts(passages);
        testResult.setRestricted(false);
        // The due days are set to the current value of dueDays, which is 1 as declared.
        testResult.setDueDays(dueDays);
        return testResult;
    }
}
