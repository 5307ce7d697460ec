/*
 * Defines the plain model types a quiz server keeps (users, assessments tagged with modules and
 * topics, questions, attempts whose answers are keyed by question id, and suggestion templates)
 * and the static methods that build its starting data. Due days and created dates are set relative
 * to LocalDate.now(), so the seeded values move with the day they are built. Suggestion templates
 * give the assessment and all its questions id 0, so real ids must be assigned elsewhere, for
 * which Question.copy takes a new id. The guides and pairs builders read their arguments two at a
 * time, so an odd count throws.
 */
package com.example.quizservice;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in data for the quiz server https://api.quiz-service.example (see {@link QuizServer}):
 * the model it keeps and the seed it starts from (accounts, assessments, attempts, suggestion
 * templates). Every call builds fresh objects, so a reset really restores the seed.
 */
final class QuizData {

    static final String BASE = "https://api.quiz-service.example";

    private QuizData() {
    }

    static final class User {
        final String uid, username, email, password, role, title, firstName, lastName, school, address;

        User(String uid, String username, String email, String password, String role, String title,
             String firstName, String lastName, String school, String address) {
            this.uid = uid;
            this.username = username;
            this.email = email;
            this.password = password;
            this.role = role;
            this.title = title;
            this.firstName = firstName;
            this.lastName = lastName;
            this.school = school;
            this.address = address;
        }
    }

    /** A module or topic: {"id": int, "name": s}. */
    static final class Tag {
        final int id;
        final String name;

        Tag(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Excerpt {
        final int id;
        final String title, content;

        Excerpt(int id, String title, String content) {
            this.id = id;
            this.title = title;
            this.content = content;
        }
    }

    static final class Question {
        final int id;
        /** "text", "number" or "multiple-choice"; only "number" means something to the app. */
        final String type;
        final String html;
        final String unit;
        final List<String> choices;
        /** Accepted answers; the first is the one shown as correct. */
        final List<String> correct;
        Integer excerpt;
        String reasoning;
        String image;

        Question(int id, String type, String html, String unit, List<String> choices, List<String> correct) {
            this.id = id;
            this.type = type;
            this.html = html;
            this.unit = unit;
            this.choices = choices;
            this.correct = correct;
        }

        Question excerpt(int excerptId) {
            excerpt = excerptId;
            return this;
        }

        Question reason(String text) {
            reasoning = text;
            return this;
        }

        Question image(String name) {
            image = BASE + "/images/" + name + ".png";
            return this;
        }

        Question copy(int newId) {
            Question q = new Question(newId, type, html, unit, choices, correct);
            q.excerpt = excerpt;
            q.reasoning = reasoning;
            q.image = image;
            return q;
        }
    }

    static final class Assessment {
        final int id;
        final String type, course, name, description;
        final List<String> features;
        String setter;
        Integer dueDays;
        String createdDate;
        List<Tag> modules = new ArrayList<>();
        List<Tag> topics = new ArrayList<>();
        List<String> restrictions;
        String message;
        /** {topicName, webviewUrl} pairs. */
        List<String[]> studyGuides;
        /** {title, url} pairs. */
        List<String[]> links;
        List<Excerpt> excerpts;
        List<Question> questions = new ArrayList<>();
        /** uid of the student who made it from a suggestion; null for the seeded ones. */
        String owner;

        Assessment(int id, String type, String course, String name, String description, String... features) {
            this.id = id;
            this.type = type;
            this.course = course;
            this.name = name;
            this.description = description;
            this.features = Arrays.asList(features);
        }

        Question question(int qid) {
            for (Question q : questions) {
                if (q.id == qid) {
                    return q;
                }
            }
            return null;
        }
    }

    static final class Answer {
        final int id, questionId;
        final String givenAnswer;
        final boolean result;
        final List<String> correctAnswers;
        final List<String> reviews = new ArrayList<>();

        Answer(int id, int questionId, String givenAnswer, boolean result, List<String> correctAnswers) {
            this.id = id;
            this.questionId = questionId;
            this.givenAnswer = givenAnswer;
            this.result = result;
            this.correctAnswers = correctAnswers;
        }
    }

    static final class Attempt {
        final int id;
        final String uid;
        final Assessment assessment;
        /** question id → answer, in the order given. */
        final Map<Integer, Answer> answers = new LinkedHashMap<>();
        /** whatWentWell, whatWentBadly, improvementAction, once sent. */
        String[] feedback;

        Attempt(int id, String uid, Assessment assessment) {
            this.id = id;
            this.uid = uid;
            this.assessment = assessment;
        }
    }

    static final class Suggestion {
        final String seed, unit, name;
        final Assessment template;

        Suggestion(String seed, String unit, String name, Assessment template) {
            this.seed = seed;
            this.unit = unit;
            this.name = name;
            this.template = template;
        }
    }

    // ---------------------------------------------------------------- seed

    static List<User> users() {
        return Arrays.asList(
                new User("1001", "amy.lee", "amy.lee@fennovio-academy.example", "apple123", "student", "",
                        "Amy", "Lee", "Fennovio Academy", "12 Orchard Lane, Bristol BS1 4DJ"),
                new User("1002", "ben.okafor", "ben.okafor@fennovio-academy.example", "banana456", "student", "",
                        "Ben", "Okafor", "Fennovio Academy", "12 Orchard Lane, Bristol BS1 4DJ"),
                new User("1003", "zofia.nowak", "zofia.nowak@fennovio-academy.example", "żuraw2024", "student", "",
                        "Zofia", "Nowak", "Fennovio Academy", "12 Orchard Lane, Bristol BS1 4DJ"),
                new User("2001", "dhughes", "d.hughes@fennovio-academy.example", "teach789", "teacher", "Mr",
                        "David", "Hughes", "Fennovio Academy", "12 Orchard Lane, Bristol BS1 4DJ"));
    }

    /** Seeded assessments by id. */
    static Map<Integer, Assessment> assessments() {
        Map<Integer, Assessment> m = new LinkedHashMap<>();
        LocalDate today = LocalDate.now();

        Assessment a = new Assessment(11, "teacher", "GCSE English Literature", "Power and Conflict Poetry",
                "Language and meaning in Ozymandias and London.", "core", "excerpts", "reasonings");
        a.setter = "Mr D Hughes";
        a.dueDays = 5;
        a.createdDate = today.minusDays(4).toString();
        a.modules.add(new Tag(401, "English Literature: Poetry Anthology"));
        a.topics.add(new Tag(501, "Ozymandias"));
        a.topics.add(new Tag(502, "London"));
        a.message = "Read both extracts carefully before you start. Quote the poem where you can.";
        a.studyGuides = guides("Ozymandias", "ozymandias", "London", "london");
        a.links = pairs("BBC Bitesize: Power and Conflict", "https://www.bbc.co.uk/bitesize/topics/zt6n7ty");
        a.excerpts = Arrays.asList(
                new Excerpt(1, "Ozymandias (lines 1-8)", "<p>I met a traveller from an antique land,<br>"
                        + "Who said&mdash;&ldquo;Two vast and trunkless legs of stone<br>Stand in the desert. . . . Near them, on the sand,<br>"
                        + "Half sunk a shattered visage lies, whose frown,<br>And wrinkled lip, and sneer of cold command,<br>"
                        + "Tell that its sculptor well those passions read<br>Which yet survive, stamped on these lifeless things,<br>"
                        + "The hand that mocked them, and the heart that fed;</p><p><i>Percy Bysshe Shelley</i></p>"),
                new Excerpt(2, "London (stanzas 1-2)", "<p>I wander thro' each charter'd street,<br>Near where the charter'd Thames does flow,<br>"
                        + "And mark in every face I meet<br>Marks of weakness, marks of woe.</p>"
                        + "<p>In every cry of every Man,<br>In every Infants cry of fear,<br>In every voice: in every ban,<br>"
                        + "The mind-forg'd manacles I hear</p><p><i>William Blake</i></p>"));
        a.questions.add(text(1101, "Who wrote <i>Ozymandias</i>?", "Percy Bysshe Shelley", "Shelley", "Percy Shelley")
                .excerpt(1).reason("The poem was published by Percy Bysshe Shelley in 1818."));
        a.questions.add(choice(1102, "What does the &ldquo;shattered visage&rdquo; suggest?",
                Arrays.asList("The decline of the king's power", "The skill of the sculptor", "The heat of the desert",
                        "The traveller's fear"), "The decline of the king's power")
                .excerpt(1).reason("The broken face shows that the ruler's power and pride have not lasted."));
        a.questions.add(text(1103, "In <i>London</i>, what kind of manacles does the speaker hear?",
                "mind-forged", "mind-forg'd", "mind forged", "mind-forged manacles")
                .excerpt(2).reason("Blake's &ldquo;mind-forg'd manacles&rdquo; are limits people place on their own thinking."));
        a.questions.add(choice(1104, "Which poet wrote <i>London</i>?",
                Arrays.asList("William Wordsworth", "William Blake", "Alfred Tennyson", "Percy Bysshe Shelley"), "William Blake"));
        m.put(a.id, a);

        a = new Assessment(12, "teacher", "GCSE Biology", "Cell Biology",
                "Cell structure, microscopy and transport across membranes.", "core", "reasonings");
        a.setter = "Mrs A Patel";
        a.dueDays = -2;
        a.createdDate = today.minusDays(12) + "T09:30:00";
        a.modules.add(new Tag(402, "Biology: Cell Biology"));
        a.topics.add(new Tag(503, "Cell structure"));
        a.topics.add(new Tag(504, "Microscopy"));
        a.message = "This was due on Friday - please finish it as soon as you can.";
        a.studyGuides = guides("Microscopy", "microscopy");
        a.links = pairs("Magnification calculator practice", "https://www.example.org/biology/magnification",
                "Cell structure revision", "https://www.example.org/biology/cells");
        a.questions.add(text(1201, "Which organelle, shown green in the diagram, carries out photosynthesis?",
                "chloroplast", "chloroplasts", "a chloroplast").image("plant-cell")
                .reason("Chloroplasts contain chlorophyll, which absorbs light for photosynthesis."));
        a.questions.add(number(1202, "An image of a cell is 40 mm wide. The magnification is &times;400. "
                + "What is the real width of the cell?", "\u00b5m", "100")
                .reason("40 mm = 40&nbsp;000 &micro;m; 40&nbsp;000 &divide; 400 = 100 &micro;m."));
        a.questions.add(choice(1203, "Which of these is found in plant cells but not in animal cells?",
                Arrays.asList("Nucleus", "Cell wall", "Cell membrane", "Mitochondria"), "Cell wall"));
        a.questions.add(text(1204, "What is the name of the movement of water across a partially permeable membrane?",
                "osmosis"));
        m.put(a.id, a);

        a = new Assessment(13, "teacher", "GCSE Chemistry", "Rates of Reaction",
                "Measuring and explaining the rate of a reaction.", "core");
        a.setter = "Mrs A Patel";
        a.createdDate = today.minusDays(2).toString();
        a.modules.add(new Tag(403, "Chemistry: Rates of Reaction"));
        a.topics.add(new Tag(505, "Measuring rates"));
        a.restrictions = Collections.singletonList("google");
        a.questions.add(number(1301, "A reaction makes 60 cm&sup3; of gas in 30 s. What is the mean rate of reaction?",
                "cm\u00b3/s", "2"));
        a.questions.add(text(1302, "What name is given to a substance that speeds up a reaction without being used up?",
                "catalyst", "a catalyst"));
        m.put(a.id, a);

        a = new Assessment(14, "teacher", "GCSE Physics", "Forces and Motion (video)",
                "Watch the clips, then answer the questions.", "core", "video");
        a.setter = "Mr D Hughes";
        a.dueDays = 10;
        a.createdDate = today.minusDays(1).toString();
        a.modules.add(new Tag(404, "Physics: Forces"));
        a.topics.add(new Tag(506, "Newton's laws"));
        a.questions.add(number(1401, "A 2 kg trolley accelerates at 3 m/s&sup2;. What is the resultant force on it?", "N", "6"));
        a.questions.add(choice(1402, "Which law is written as F = ma?",
                Arrays.asList("Newton's first law", "Newton's second law", "Newton's third law"), "Newton's second law"));
        m.put(a.id, a);

        a = new Assessment(15, "smart", "GCSE Chemistry", "Atomic Structure",
                "Chosen for you: protons, neutrons, electrons and isotopes.", "core", "reasonings");
        a.createdDate = today.minusDays(6).toString();
        a.modules.add(new Tag(405, "Chemistry: Atomic Structure"));
        a.topics.add(new Tag(507, "Subatomic particles"));
        a.topics.add(new Tag(508, "Isotopes"));
        a.questions.add(number(1501, "How many protons are in an atom of carbon-12?", "", "6")
                .reason("Carbon has atomic number 6, so every carbon atom has 6 protons."));
        a.questions.add(choice(1502, "What is the relative charge of an electron?", Arrays.asList("+1", "0", "-1"), "-1"));
        a.questions.add(text(1503, "What are atoms of the same element with different numbers of neutrons called?",
                "isotopes", "isotope").reason("Isotopes have the same number of protons but different numbers of neutrons."));
        m.put(a.id, a);

        a = new Assessment(16, "student", "GCSE History", "The Cold War in 3D",
                "A hologram tour of divided Berlin.", "core", "hologram");
        a.createdDate = today.minusDays(3).toString();
        a.modules.add(new Tag(406, "History: The Cold War"));
        a.topics.add(new Tag(509, "The Berlin Wall"));
        a.questions.add(number(1601, "In which year was the Berlin Wall built?", "", "1961"));
        m.put(a.id, a);

        a = new Assessment(17, "student", "GCSE Geography", "Rivers",
                "My own revision on river landforms.", "core", "excerpts");
        a.dueDays = 7;
        a.createdDate = today.minusDays(1) + "T16:45:00";
        a.modules.add(new Tag(407, "Geography: Rivers"));
        a.topics.add(new Tag(510, "River landforms"));
        a.topics.add(new Tag(511, "River discharge"));
        a.excerpts = Collections.singletonList(new Excerpt(3, "Field notes",
                "<p>The river widens and slows as it nears the sea. At the estuary it deposits mud, "
                        + "and where it finally meets the sea is called its mouth.</p>"));
        a.questions.add(text(1701, "What is the point where a river meets the sea called?", "mouth", "the mouth", "river mouth")
                .excerpt(3));
        a.questions.add(choice(1702, "Which landform forms where a band of hard rock lies over soft rock?",
                Arrays.asList("Waterfall", "Levee", "Delta", "Meander"), "Waterfall"));
        a.questions.add(number(1703, "A river is 10 m wide and 2 m deep, and flows at 0.5 m/s. What is its discharge?",
                "m\u00b3/s", "10"));
        m.put(a.id, a);
        return m;
    }

    /** Seeded attempts: {attempt id, assessment id} per student uid. */
    static Map<String, int[][]> attempts() {
        Map<String, int[][]> m = new LinkedHashMap<>();
        m.put("1001", new int[][] {{101, 11}, {102, 12}, {103, 13}, {104, 14}, {105, 15}, {106, 16}, {107, 17}});
        m.put("1002", new int[][] {{201, 12}, {202, 15}});
        return m;
    }

    /** Answers already given in the seed: {attempt id, question id, given answer}. */
    static String[][] seededAnswers() {
        return new String[][] {{"105", "1501", "6"}};
    }

    static List<Suggestion> suggestions() {
        List<Suggestion> s = new ArrayList<>();
        Assessment t = new Assessment(0, "smart", "GCSE Biology", "Enzymes and Digestion",
                "Suggested practice on enzymes.", "core");
        t.modules.add(new Tag(408, "Biology: Organisation"));
        t.topics.add(new Tag(512, "Enzymes"));
        t.questions.add(text(0, "Which enzyme breaks down starch?", "amylase", "carbohydrase"));
        t.questions.add(choice(0, "Where is bile made?", Arrays.asList("Liver", "Stomach", "Pancreas", "Gall bladder"), "Liver"));
        t.questions.add(number(0, "At about what temperature do most human enzymes work best?", "\u00b0C", "37"));
        s.add(new Suggestion("bio-enzymes-7f3a", "Biology: Organisation", "Enzymes and Digestion", t));

        t = new Assessment(0, "smart", "GCSE English Literature", "Macbeth: Act 1",
                "Suggested practice on the opening of Macbeth.", "core", "excerpts", "reasonings");
        t.modules.add(new Tag(409, "English Literature: Shakespeare"));
        t.topics.add(new Tag(513, "Macbeth"));
        t.excerpts = Collections.singletonList(new Excerpt(4, "Act 1, Scene 1",
                "<p>Fair is foul, and foul is fair:<br>Hover through the fog and filthy air.</p>"));
        t.questions.add(text(0, "Who speaks these lines?", "the witches", "witches", "the three witches").excerpt(4)
                .reason("The play opens with the three witches chanting together."));
        t.questions.add(choice(0, "What new title is Macbeth given after the battle?",
                Arrays.asList("Thane of Cawdor", "King of Scotland", "Prince of Cumberland"), "Thane of Cawdor"));
        s.add(new Suggestion("eng-macbeth-2c91", "English Literature: Shakespeare", "Macbeth: Act 1", t));

        t = new Assessment(0, "smart", "GCSE Maths", "Fractions", "Suggested practice on fractions.", "core");
        t.modules.add(new Tag(410, "Maths: Number"));
        t.topics.add(new Tag(514, "Fractions"));
        t.questions.add(number(0, "What is 3/4 of 20?", "", "15"));
        t.questions.add(number(0, "Write 2/5 as a decimal.", "", "0.4"));
        s.add(new Suggestion("maths-fractions-9b44", "Maths: Number", "Fractions", t));

        t = new Assessment(0, "smart", "GCSE Physics", "Waves (video)", "Suggested video lesson on waves.", "core", "video");
        t.modules.add(new Tag(411, "Physics: Waves"));
        t.topics.add(new Tag(515, "Wave speed"));
        t.questions.add(number(0, "A wave has frequency 5 Hz and wavelength 2 m. What is its speed?", "m/s", "10"));
        s.add(new Suggestion("phys-waves-4e10", "Physics: Waves", "Waves (video)", t));
        return s;
    }

    // ---------------------------------------------------------------- builders

    private static Question text(int id, String html, String... accepted) {
        return new Question(id, "text", html, "", null, Arrays.asList(accepted));
    }

    private static Question number(int id, String html, String unit, String answer) {
        return new Question(id, "number", html, unit, null, Collections.singletonList(answer));
    }

    private static Question choice(int id, String html, List<String> choices, String answer) {
        return new Question(id, "multiple-choice", html, "", choices, Collections.singletonList(answer));
    }

    private static List<String[]> guides(String... nameSlug) {
        List<String[]> l = new ArrayList<>();
        for (int i = 0; i < nameSlug.length; i += 2) {
            l.add(new String[] {nameSlug[i], BASE + "/guides/" + nameSlug[i + 1]});
        }
        return l;
    }

    private static List<String[]> pairs(String... titleUrl) {
        List<String[]> l = new ArrayList<>();
        for (int i = 0; i < titleUrl.length; i += 2) {
            l.add(new String[] {titleUrl[i], titleUrl[i + 1]});
        }
        return l;
    }
}
