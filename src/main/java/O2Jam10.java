/*
 * Runs a five-lane falling-note rhythm game on a 176x176 off-screen buffer, driven by a state
 * machine that moves from splash screens through title, option select, loading, play and results,
 * with help and about pages off the title. Each call to tick reads the inherited key and flag
 * bits, changes state or game data, and then calls renderScreen, which draws only into backBuffer;
 * paintBuffer later copies that buffer to the real Graphics. Each state loads the images it needs
 * on entry and sets the previous state's images to null followed by System.gc(), so only one
 * screen's images are held at a time. During play, spawnNote, advanceNotes and judgeNotes share
 * the activeNotes array and the score fields, with the note timing taken from a schedule array and
 * the music played through a MIDI Player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class O2Jam10 extends GameScreen {
    private static final int STATE_LOAD = 0;
    private static final int STATE_LOGO = 1;
    private static final int STATE_TITLE = 2;
    private static final int STATE_SELECT = 3;
    private static final int STATE_GAMELOAD = 4;
    private static final int STATE_GAME = 5;
    private static final int STATE_RESULT = 6;
    private static final int STATE_HELP = 7;
    private static final int STATE_ABOUT = 8;

    /**
     * Current screen, one of the STATE_ constants; tick advances it with gameState++ in several
     * places, so the constants must stay in this numeric order.
     */
    private static int gameState = STATE_LOAD;
    /**
     * All screens draw here through backGraphics, and paintBuffer copies it to the display in one
     * drawImage call.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;

    private static Image splashImageOne;
    private static Image splashImageTwo;

    private static Image titleImage;
    private static Image startImage;
    private static Image helpImage;
    private static Image exitImage;
    private static Image aboutImage;
    private static Image starOneImage;
    private static Image starTwoImage;
    private static Image howToPlayImage;
    private static Image aboutScreenImage;

    private static Image optionImage;
    private static Image frameImage;
    private static Image[] partImages = new Image[3];
    private static Image[] musicImages = new Image[3];
    private static Image[] sceneImages = new Image[3];
    private static Image[] easyImages = new Image[2];
    private static Image songImage;
    private static Image arrowImage;

    private static Image whiteNoteImage;
    private static Image blueNoteImage;
    private static Image yellowNoteImage;
    private static Image whiteKeyImage;
    private static Image whiteKeyPressedImage;
    private static Image blueKeyLeftImage;
    private static Image blueKeyLeftPressedImage;
    private static Image blueKeyRightImage;
    private static Image blueKeyRightPressedImage;
    private static Image yellowKeyImage;
    private static Image yellowKeyPressedImage;
    private static Image backgroundImage;
    private static Image frameOneImage;
    private static Image frameTwoImage;
    private static Image coolImage;
    private static Image goodImage;
    private static Image missImage;
    private static Image barWhiteImage;
    private static Image barBlueImage;
    private static Image barYellowImage;
    private static Image[] peopleImages = new Image[5];
    private static Image[] musicSceneImages = new Image[6];
    private static Image[] digitImages = new Image[10];
    private static Image[] shineImages = new Image[2];
    private static Image comboImage;

    private static Image cartoonImage;
    private static Image maxImage;
    private static Image againImage;
    private static Image scoreImage;

    /**
     * Per-screen tick counter, reset on most state changes; the logo uses it as a timeout, menus
     * use it for the arrow blink, and play uses its parity to step notes.
     */
    private static int frameCounter = 0;
    private static int menuCursor = 0;
    private static int peopleFrame = 0;
    private static int musicFrame = 0;
    /**
     * Number of people animation frames loaded and cycled during play, fixed at 5 to match
     * peopleImages.
     */
    private static int peopleCount = 5;
    /**
     * Number of music animation frames for the chosen song, set when leaving the select screen (5,
     * 4 or 5 for music 0, 1 or 2) and used both to load and to cycle musicSceneImages.
     */
    private static int musicCount = 0;
    private static boolean musicStarted = false;
    private static int idleCounter = 0;

    /**
     * Points at either hardSchedule or easySchedule; spawnNote reads pair noteIndex from it.
     */
    private static int[] selectedSchedule;
    /**
     * Number of (lane, delay) pairs spawnNote may read from selectedSchedule: 269 for hard and 110
     * for easy.
     */
    private static int noteTotal = 0;
    /**
     * Index of the next schedule pair to spawn.
     */
    private static int noteIndex = 0;
    /**
     * Number of live triples at the front of activeNotes; removeNote keeps them packed from index
     * 0.
     */
    private static int activeNoteCount = 0;

    private static int selectedPeople = 0;
    private static int selectedMusic = 0;
    private static int selectedScene = 0;
    private static int selectedDifficulty = 0;
    private static int spareCounter = 0;

    // Note schedules as (lane, delay in ms since the previous note) pairs
    private static final int[] hardSchedule = new int[]{2, 0, 2, 400, 4, 200, 4, 300, 5, 300, 2, 1800, 2, 400, 4, 400, 4, 300, 5, 300, 1, 1800, 1, 400, 5, 400, 5, 300, 3, 300, 1, 1800, 1, 400, 5, 400, 5, 300, 3, 300, 2, 1800, 4, 400, 2, 400, 3, 300, 4, 300, 1, 200, 4, 400, 1, 400, 4, 350, 2, 400, 5, 400, 3, 400, 4, 300, 5, 300, 2, 200, 5, 400, 2, 400, 5, 350, 4, 400, 1, 400, 2, 400, 3, 300, 3, 300, 1, 200, 3, 400, 5, 400, 2, 350, 3, 400, 4, 400, 3, 400, 2, 300, 2, 300, 3, 1700, 4, 600, 3, 200, 1, 200, 4, 200, 4, 200, 3, 400, 4, 200, 1, 200, 2, 400, 2, 400, 4, 200, 5, 800, 3, 200, 1, 200, 2, 200, 4, 400, 5, 200, 2, 200, 3, 400, 4, 400, 5, 1000, 3, 200, 4, 200, 4, 200, 1, 400, 3, 200, 3, 200, 4, 400, 1, 400, 2, 200, 4, 800, 3, 200, 1, 200, 2, 200, 3, 400, 4, 200, 5, 200, 3, 400, 2, 600, 1, 400, 4, 400, 2, 400, 1, 200, 3, 400, 5, 1400, 5, 400, 4, 400, 5, 400, 3, 200, 5, 400, 4, 1400, 3, 400, 4, 400, 5, 200, 3, 400, 4, 400, 5, 1200, 1, 200, 2, 400, 3, 200, 4, 400, 5, 400, 1, 1000, 1, 200, 2, 200, 1, 300, 3, 200, 5, 400, 3, 200, 4, 200, 5, 350, 5, 200, 3, 300, 4, 700, 4, 200, 5, 200, 4, 300, 2, 200, 3, 400, 1, 200, 1, 200, 2, 350, 3, 200, 5, 400, 2, 600, 2, 200, 4, 200, 4, 300, 1, 200, 3, 400, 5, 200, 4, 200, 3, 350, 5, 200, 4, 400, 1, 600, 1, 200, 5, 200, 5, 300, 3, 200, 4, 400, 1, 200, 2, 200, 5, 200, 3, 400, 3, 800, 2, 900, 1, 400, 2, 400, 2, 400, 3, 400, 2, 400, 3, 400, 3, 400, 4, 400, 3, 400, 4, 400, 4, 400, 5, 400, 4, 400, 5, 400, 5, 400, 1, 400, 2, 400, 3, 400, 4, 400, 2, 400, 3, 400, 4, 400, 5, 400, 3, 400, 4, 400, 5, 400, 4, 400, 1, 300, 2, 100, 3, 100, 4, 100, 5, 100, 4, 100, 3, 100, 2, 100, 1, 100, 2, 100, 3, 100, 4, 100, 2, 100, 1, 400, 4, 400, 2, 400, 1, 200, 3, 350, 5, 1300, 5, 400, 4, 400, 5, 400, 3, 200, 5, 350, 4, 1300, 3, 400, 4, 400, 5, 200, 3, 400, 4, 400, 5, 1200, 1, 200, 2, 400, 3, 200, 4, 400, 5, 350, 1, 1000, 1, 200, 2, 200, 1, 300, 3, 200, 5, 400, 3, 200, 4, 200, 5, 400, 5, 200, 3, 300, 4, 600, 4, 200, 5, 200, 4, 300, 2, 200, 3, 400, 1, 200, 1, 200, 2, 400, 3, 200, 5, 350, 2, 600, 2, 200, 4, 200, 4, 300, 1, 200, 3, 400, 5, 200, 4, 200, 3, 400, 5, 200, 4, 350, 1, 600, 1, 200, 5, 200, 5, 300, 3, 200, 4, 400, 1, 200, 2, 200, 5, 200, 3, 350, 2, 1000, 4, 800, 3, 800, 3, 800};
    /**
     * Same (lane, delay) layout as hardSchedule; its first delay is 0, so the first note spawns on
     * the first play tick.
     */
    private static final int[] easySchedule = new int[]{2, 0, 2, 400, 5, 800, 2, 2000, 2, 400, 5, 1000, 1, 2000, 1, 400, 3, 1000, 1, 2000, 1, 400, 3, 1000, 2, 2000, 4, 400, 4, 1000, 1, 1000, 2, 900, 5, 400, 5, 1000, 2, 1000, 4, 900, 1, 400, 3, 1000, 5, 1000, 3, 900, 4, 400, 2, 1000, 3, 1700, 4, 600, 4, 800, 1, 800, 2, 800, 5, 1000, 4, 1000, 3, 800, 4, 400, 5, 1000, 1, 1000, 4, 800, 2, 600, 4, 800, 3, 1000, 3, 800, 1, 1000, 1, 1000, 3, 400, 5, 1400, 4, 800, 5, 1000, 4, 1400, 4, 800, 4, 1000, 5, 1200, 3, 800, 5, 800, 1, 1000, 3, 900, 4, 800, 3, 850, 4, 700, 4, 700, 1, 800, 3, 750, 2, 1000, 4, 700, 5, 800, 5, 750, 1, 1000, 5, 700, 1, 800, 3, 800, 3, 800, 2, 900, 2, 1200, 3, 1200, 3, 1200, 5, 1200, 1, 1200, 4, 1200, 4, 1200, 4, 1200, 1, 1100, 2, 1200, 1, 400, 1, 1000, 5, 1650, 5, 400, 3, 1000, 4, 1650, 5, 1000, 4, 800, 5, 1200, 3, 800, 5, 750, 1, 1000, 1, 800, 4, 1000, 3, 900, 5, 1000, 3, 900, 3, 1000, 2, 950, 1, 900, 3, 1200, 1, 1150, 3, 900, 5, 1000, 2, 1350, 4, 800, 3, 800, 3, 800};

    // Notes on screen as (lane, delay, y position) triples
    private static int[] activeNotes;
    /**
     * Shared rule for the three flash timers: a judgement sets one to 1 and clears the other two,
     * tick counts it up to 7 and then back to 0, and renderScreen shows the matching image while
     * it is 2 or more.
     */
    private static int coolFlashTimer = 0;
    private static int goodFlashTimer = 0;
    private static int missFlashTimer = 0;
    /**
     * Consecutive hits, raised by each good or cool and set to 0 by a miss; it also raises the
     * per-hit score bonus.
     */
    private static int combo = 0;
    /**
     * Lane (1 to 5) whose hit glow is drawn, or 0 for none; renderScreen clears it after two shine
     * frames.
     */
    private static int shineType = 0;
    private static int shineFrame = 0;
    /**
     * Highest combo in the current song, shown on the result screen.
     */
    private static int maxCombo = 0;
    private static int coolCount = 0;
    private static int goodCount = 0;
    private static int missCount = 0;
    private static int score = 0;
    /**
     * Stream for the MIDI resource, opened and closed during STATE_GAMELOAD.
     */
    private InputStream midiStream;
    private Player midiPlayer;

    /**
     * Starts in STATE_LOAD and makes the 176x176 back buffer that every screen draws into.
     */
    public O2Jam10() {
        try {
            gameState = STATE_LOAD;
        } catch (Exception e) {
            System.out.println("O2Jam Error!" + e);
        }

        backBuffer = Image.createImage(176, 176);

        backGraphics = backBuffer.getGraphics();
    }

    /**
     * Copies the finished back buffer to the given Graphics at the top-left corner; it does
     * nothing when either the target or the buffer is null.
     */
    public final void paintBuffer(Graphics g) {
        try {
            if (g == null || backBuffer == null) {
                return;
            }
            // The back buffer is the same size as the drawn area, so this single drawImage
            // replaces the whole screen and no partial frame is shown.
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            System.out.println("Draw_Synch Erroe!" + e);
        }
    }

    /**
     * Runs one frame: handles input and state changes for the current gameState, and in most
     * states calls renderScreen to draw the result into the back buffer. Any exception from a
     * state is caught and logged at the end, and the method always returns 0.
     */
    public int tick() {
        try {
            switch (gameState) {
                case STATE_LOAD:
                    // A failed splash load is only logged; the state still advances, and later
                    // drawing of a null image is caught by renderScreen's own handler.
                    try {
                        splashImageOne = Image.createImage("/logo3.png");
                        splashImageTwo = Image.createImage("/logo4.png");
                    } catch (Exception e) {
                        System.out.println("TASK_LOAD Erroe!" + e);
                    }

                    gameState++;
                    break;
                // The splash shows while frameCounter is below 30; rendering comes before the
                // increment, so frames 0 to 29 show the logos and frame 30 is plain white, and the
                // counter reaching 31 triggers the title load.
                case STATE_LOGO:
                    renderScreen();
                    frameCounter++;
                    if (frameCounter > 30) {
                        // The splash images are released before the title images are created, so
                        // both sets are never held at once.
                        splashImageOne = null;
                        splashImageTwo = null;
                        frameCounter = 0;
                        try {
                            titleImage = Image.createImage("/title.png");
                            arrowImage = Image.createImage("/arrow.png");
                            startImage = Image.createImage("/start.png");
                            helpImage = Image.createImage("/help.png");
                            exitImage = Image.createImage("/exit.png");
                            aboutImage = Image.createImage("/about.png");
                            starOneImage = Image.createImage("/star1.png");
                            starTwoImage = Image.createImage("/star2.png");
                        } catch (Exception e) {
                            System.out.println("TASK_LOGO Error!" + e);
                        }

                        System.gc();
                        gameState++;
                    }
                    break;
                case STATE_TITLE:

                    // Key bits 4 and 8 step the cursor through the four title items 0 to 3 and
                    // wrap around, so 0 stepped back gives 3 and 3 stepped forward gives 0.
                    if ((keyState & 4) != 0) {

                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = 3;
                        }
                    }

                    if ((keyState & 8) != 0) {
                        if (menuCursor < 3) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }

                    }

                    // Key bit 0x10 activates the item under the cursor: 0 opens the option select,
                    // 1 the help page, 2 the about page and 3 calls notifyDestroyed.
                    if ((keyState & 0x10) != 0) {
                        if (menuCursor == 0) {
                            // arrowImage and the two star images are not released because the
                            // select screen draws them too.
                            titleImage = null;
                            startImage = null;
                            helpImage = null;
                            exitImage = null;
                            aboutImage = null;

                            try {
                                optionImage = Image.createImage("/option.png");
                                frameImage = Image.createImage("/frame.png");

                                // Each of the three option rows has three choices, loaded as
                                // partN, musicN and sceneN images, with N from 0 to 2.
                                for (int i = 0; i < 3; i++) {
                                    partImages[i] = Image.createImage("/part" + i + ".png");
                                    musicImages[i] = Image.createImage("/music" + i + ".png");
                                    sceneImages[i] = Image.createImage("/scene" + i + ".png");
                                }

                                easyImages[0] = Image.createImage("/easy0.png");
                                easyImages[1] = Image.createImage("/easy1.png");
                                songImage = Image.createImage("/song0.png");
                            } catch (Exception e) {
                                System.out.println("TASK_LOGO Error!" + e);
                            }
                            System.gc();
                            // menuCursor is left at 0, so the select screen opens with its first
                            // row highlighted.
                            gameState++;
                        }

                        if (menuCursor == 1) {
                            // This load sits only inside the outer try, so a failure skips the
                            // state change and is logged as a tick error.
                            howToPlayImage = Image.createImage("/how.png");
                            gameState = STATE_HELP;
                        }

                        if (menuCursor == 2) {
                            aboutScreenImage = Image.createImage("/about0.png");
                            gameState = STATE_ABOUT;
                        }

                        if (menuCursor == 3) {
                            notifyDestroyed();
                        }
                    }
                    renderScreen();
                    break;
                case STATE_SELECT:

                    // Cycles frameCounter through 0 to 100 and drives the arrow blink in
                    // renderScreen.
                    if (frameCounter < 100) {
                        frameCounter++;
                    } else {
                        frameCounter = 0;
                    }

                    // Key bits 1 and 2 move between six rows, 0 to 5 with wrap-around: people,
                    // music, scene, difficulty, song, and the start entry.
                    if ((keyState & 1) != 0) {
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = 5;
                        }
                    }

                    if ((keyState & 2) != 0) {
                        if (menuCursor < 5) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                    }

                    // Key bit 8 moves the choice in the current row forward and key bit 4 moves it
                    // back; people, music and scene wrap within 0 to 2 and difficulty within 0 to
                    // 1, so stepping back from 0 gives 2 or 1.
                    if ((keyState & 8) != 0) {
                        if (menuCursor == 0) {
                            selectedPeople++;
                            if (selectedPeople > 2) {
                                selectedPeople = 0;
                            }
                        }

                        if (menuCursor == 1) {
                            selectedMusic++;
                            if (selectedMusic > 2) {
                                selectedMusic = 0;
                            }
                        }

                        if (menuCursor == 2) {
                            selectedScene++;
                            if (selectedScene > 2) {
                                selectedScene = 0;
                            }
                        }

                        if (menuCursor == 3) {
                            selectedDifficulty++;
                            if (selectedDifficulty > 1) {
                                selectedDifficulty = 0;
                            }
                        }
                    }

                    if ((keyState & 4) != 0) {
                        if (menuCursor == 0) {
                            selectedPeople--;
                            if (selectedPeople < 0) {
                                selectedPeople = 2;
                            }
                        }

                        if (menuCursor == 1) {
                            selectedMusic--;
                            if (selectedMusic < 0) {
                                selectedMusic = 2;
                            }
                        }

                        if (menuCursor == 2) {
                            selectedScene--;
                            if (selectedScene < 0) {
                                selectedScene = 2;
                            }
                        }

                        if (menuCursor == 3) {
                            selectedDifficulty--;
                            if (selectedDifficulty < 0) {
                                selectedDifficulty = 1;
                            }
                        }
                    }

                    // Inherited flag bit 0x20000 leaves the select screen: its images are
                    // released, the title images are reloaded, and pendingFlags is cleared so the
                    // same flag is not handled again on the next tick.
                    if ((pendingFlags & 0x20000) != 0) {
                        arrowImage = null;
                        starOneImage = null;
                        starTwoImage = null;
                        optionImage = null;
                        frameImage = null;
                        for (int i = 0; i < 3; i++) {
                            partImages[i] = null;
                            musicImages[i] = null;
                            sceneImages[i] = null;
                        }

                        easyImages[0] = null;
                        easyImages[1] = null;
                        songImage = null;

                        // Collecting after the release and before the reload lets the freed select
                        // images be reclaimed before the title images are allocated.
                        System.gc();
                        try {
                            titleImage = Image.createImage("/title.png");
                            arrowImage = Image.createImage("/arrow.png");
                            startImage = Image.createImage("/start.png");
                            helpImage = Image.createImage("/help.png");
                            exitImage = Image.createImage("/exit.png");
                            aboutImage = Image.createImage("/about.png");
                            starOneImage = Image.createImage("/star1.png");
                            starTwoImage = Image.createImage("/star2.png");
                        } catch (Exception e) {
                            System.out.println("TASK_LOGO Error!" + e);
                        }

                        System.gc();
                        menuCursor = 0;
                        frameCounter = 0;
                        gameState = STATE_TITLE;
                        pendingFlags = 0;
                    }

                    // Key 0x10 starts a song only when the cursor is on row 5; on rows 0 to 4 it
                    // does nothing here.
                    if (((keyState & 0x10) != 0) && (menuCursor == 5)) {
                        frameCounter = 0;
                        arrowImage = null;
                        starOneImage = null;
                        starTwoImage = null;
                        optionImage = null;
                        frameImage = null;
                        for (int i = 0; i < 3; i++) {
                            partImages[i] = null;
                            musicImages[i] = null;
                            sceneImages[i] = null;
                        }

                        easyImages[0] = null;
                        easyImages[1] = null;
                        songImage = null;

                        System.gc();

                        // The frame count set here must match the number of musicN_i images for
                        // the chosen song, since STATE_GAMELOAD loads exactly that many and
                        // renderScreen cycles through them.
                        if (selectedMusic == 0) {
                            musicCount = 5;
                        } else if (selectedMusic == 1) {
                            musicCount = 4;
                        } else if (selectedMusic == 2) {
                            musicCount = 5;
                        }

                        gameState++;
                        menuCursor = 0;
                        frameCounter = 0;
                    }

                    renderScreen();
                    break;
                // Loads every play image for the chosen people, music and scene, picks the note
                // schedule, prepares the MIDI player and resets all play counters, all in a single
                // tick. The state is also entered from the result screen for a replay, which
                // reuses the earlier selections.
                case STATE_GAMELOAD:
                    try {
                        whiteNoteImage = Image.createImage("/white.png");
                        blueNoteImage = Image.createImage("/blue.png");
                        yellowNoteImage = Image.createImage("/yellow.png");
                        whiteKeyImage = Image.createImage("/white_key.png");
                        whiteKeyPressedImage = Image.createImage("/white_key2.png");
                        blueKeyLeftImage = Image.createImage("/blue_key_l.png");
                        blueKeyLeftPressedImage = Image.createImage("/blue_key_l2.png");
                        blueKeyRightImage = Image.createImage("/blue_key_r.png");
                        blueKeyRightPressedImage = Image.createImage("/blue_key_r2.png");
                        yellowKeyImage = Image.createImage("/yellow_key.png");
                        yellowKeyPressedImage = Image.createImage("/yellow_key2.png");
                        // The scene choice picks the bgN image that is drawn in the right-hand
                        // panel.
                        backgroundImage = Image.createImage("/bg" + selectedScene + ".png");
                        frameOneImage = Image.createImage("/frame1.png");
                        frameTwoImage = Image.createImage("/frame2.png");
                        coolImage = Image.createImage("/cool.png");
                        goodImage = Image.createImage("/good.png");
                        missImage = Image.createImage("/miss.png");
                        barWhiteImage = Image.createImage("/bar_white.png");
                        barBlueImage = Image.createImage("/bar_blue.png");
                        barYellowImage = Image.createImage("/bar_yellow.png");

                        for (int i = 0; i < peopleCount; i++) {
                            peopleImages[i] = Image.createImage("/people" + selectedPeople + "_" + i + ".png");
                        }

                        for (int i = 0; i < musicCount; i++) {
                            musicSceneImages[i] = Image.createImage("/music" + selectedMusic + "_" + i + ".png");
                        }

                        // In-game combo digits use the N.png set; the result screen swaps in the
                        // 0N.png set.
                        for (int i = 0; i < 10; i++) {
                            digitImages[i] = Image.createImage("/" + i + ".png");
                        }

                        for (int i = 0; i < 2; i++) {
                            shineImages[i] = Image.createImage("/shine" + i + ".png");
                        }
                        comboImage = Image.createImage("/combo.png");

                        // Difficulty 1 selects hardSchedule with 269 pairs, any other value
                        // easySchedule with 110; noteTotal stops spawnNote from reading past the
                        // chosen schedule.
                        if (selectedDifficulty == 1) {
                            noteTotal = 269;
                            selectedSchedule = hardSchedule;
                        } else {
                            noteTotal = 110;
                            selectedSchedule = easySchedule;
                        }
                    } catch (Exception e) {
                        System.out.println("TASK_GAMELOAD Error!" + e);
                    }

                    try {
                        // The resource name has no leading slash, so Class.getResourceAsStream
                        // resolves it relative to this class's package, which is the root because
                        // the class is in the default package.
                        midiStream = this.getClass().getResourceAsStream("0.mid");
                        midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
                        // Registering this object means player events go to this class's
                        // playerUpdate handler.
                        midiPlayer.addPlayerListener(this);
                        midiPlayer.deallocate();
                        // Prefetching here, before play starts, means the first STATE_GAME tick
                        // only has to call start.
                        midiPlayer.prefetch();
                        midiStream.close();
                        System.gc();
                    } catch (Exception e) {
                        System.out.println("Sound BG!" + e);
                    }
                    musicStarted = false;
                    // Holds live notes as (lane, delay, y) triples, so 100 ints fit 33 notes at
                    // once.
                    activeNotes = new int[100];
                    noteIndex = 0;
                    activeNoteCount = 0;
                    maxCombo = 0;
                    musicFrame = 0;
                    coolFlashTimer = 0;
                    goodFlashTimer = 0;
                    missFlashTimer = 0;
                    shineType = 0;
                    combo = 0;
                    coolCount = 0;
                    goodCount = 0;
                    missCount = 0;
                    score = 0;
                    gameState++;
                    break;
                // Each play tick renders first, then checks the exit flag, counts frames, spawns,
                // moves and judges notes, steps the flash timers, and finally checks for the end
                // of the song.
                case STATE_GAME:

                    // On the first play tick the music starts and startTime is set, so the
                    // schedule delays are counted from the moment the music begins.
                    if (!musicStarted) {
                        try {
                            midiPlayer.start();
                        } catch (Exception e) {
                            System.out.println("Sound Play!" + e);
                        }
                        startTime = System.currentTimeMillis();
                        musicStarted = true;
                    }

                    renderScreen();
                    // Bit 0x20000 in pendingFlags quits the song: the player is stopped and
                    // closed, all play images are released, and the title images are reloaded.
                    if ((pendingFlags & 0x20000) != 0) {
                        pendingFlags = 0;
                        try {
                            midiPlayer.stop();
                            midiPlayer.deallocate();
                            midiPlayer.close();
                            midiPlayer = null;
                        } catch (Exception e) {
                            System.out.println("Sound Stop!" + e);
                        }

                        whiteNoteImage = null;
                        blueNoteImage = null;
                        yellowNoteImage = null;
                        whiteKeyImage = null;
                        whiteKeyPressedImage = null;
                        blueKeyLeftImage = null;
                        blueKeyLeftPressedImage = null;
                        blueKeyRightImage = null;
                        blueKeyRightPressedImage = null;
                        yellowKeyImage = null;
                        yellowKeyPressedImage = null;
                        backgroundImage = null;
                        frameOneImage = null;
                        frameTwoImage = null;
                        barWhiteImage = null;
                        barBlueImage = null;
                        barYellowImage = null;
                        maxImage = null;
                        coolImage = null;
                        goodImage = null;
                        missImage = null;
                        comboImage = null;

                        for (int i = 0; i < peopleCount; i++) {
                            peopleImages[i] = null;
                        }
                        for (int i = 0; i < musicCount; i++) {
                            musicSceneImages[i] = null;
                        }
                        for (int i = 0; i < 10; i++) {
                            digitImages[i] = null;
                        }
                        for (int i = 0; i < 2; i++) {
                            shineImages[i] = null;
                        }
                        System.gc();
                        gameState = STATE_TITLE;
                        try {
                            titleImage = Image.createImage("/title.png");
                            arrowImage = Image.createImage("/arrow.png");
                            startImage = Image.createImage("/start.png");
                            helpImage = Image.createImage("/help.png");
                            exitImage = Image.createImage("/exit.png");
                            aboutImage = Image.createImage("/about.png");
                            starOneImage = Image.createImage("/star1.png");
                            starTwoImage = Image.createImage("/star2.png");
                        } catch (Exception e) {
                            System.out.println("TASK_LOGO Error!" + e);
                        }

                        coolFlashTimer = 0;
                        goodFlashTimer = 0;
                        missFlashTimer = 0;
                        shineType = 0;
                    }

                    // Counts 1 to 1000 and then restarts at 1, so the parity test below stays
                    // regular and the counter never grows without bound.
                    if (frameCounter < 1000) {
                        frameCounter++;
                    } else {
                        frameCounter = 1;
                    }

                    spawnNote();

                    // Notes move 4 pixels on even frames only, so each height lasts two ticks and
                    // judgeNotes sees every height at least once; for example, a note spawned at
                    // -4 reaches the cool height 140 after 36 moves, about 72 ticks.
                    if (frameCounter % 2 == 0) {
                        advanceNotes();
                    }

                    // Judging runs after the move, so it sees each note at its new height before
                    // the next render.
                    judgeNotes();

                    // The flash timer is set to 1 by judgeNotes and raised to 2 in the same tick,
                    // so the next render already shows it; values 2 to 6 are shown over five
                    // renders, and on reaching 7 it is reset to 0.
                    if ((coolFlashTimer >= 1) && (coolFlashTimer < 7)) {
                        coolFlashTimer++;
                    }

                    if (coolFlashTimer >= 7) {
                        coolFlashTimer = 0;
                    }

                    if ((goodFlashTimer >= 1) && (goodFlashTimer < 7)) {
                        goodFlashTimer++;
                    }

                    if (goodFlashTimer >= 7) {
                        goodFlashTimer = 0;
                    }

                    if ((missFlashTimer >= 1) && (missFlashTimer < 7)) {
                        missFlashTimer++;
                    }
                    if (missFlashTimer >= 7) {
                        missFlashTimer = 0;
                    }

                    // songEnded is an inherited flag; once it is set, the play images are released
                    // and the result screen images are loaded.
                    if (songEnded) {
                        try {
                            midiPlayer.stop();
                            midiPlayer.deallocate();
                            midiPlayer.close();
                            midiPlayer = null;
                        } catch (Exception e) {
                            System.out.println("Sound Stop!" + e);
                        }

                        // coolImage, goodImage and missImage are kept because the result screen
                        // draws them as row labels.
                        whiteNoteImage = null;
                        blueNoteImage = null;
                        yellowNoteImage = null;
                        whiteKeyImage = null;
                        whiteKeyPressedImage = null;
                        blueKeyLeftImage = null;
                        blueKeyLeftPressedImage = null;
                        blueKeyRightImage = null;
                        blueKeyRightPressedImage = null;
                        yellowKeyImage = null;
                        yellowKeyPressedImage = null;
                        backgroundImage = null;
                        frameOneImage = null;
                        frameTwoImage = null;
                        barWhiteImage = null;
                        barBlueImage = null;
                        barYellowImage = null;

                        for (int i = 0; i < peopleCount; i++) {
                            peopleImages[i] = null;
                        }
                        for (int i = 0; i < musicCount; i++) {
                            musicSceneImages[i] = null;
                        }
                        for (int i = 0; i < 10; i++) {
                            digitImages[i] = null;
                        }
                        for (int i = 0; i < 2; i++) {
                            shineImages[i] = null;
                        }

                        comboImage = null;

                        System.gc();

                        cartoonImage = Image.createImage("/cartoon.png");
                        maxImage = Image.createImage("/max.png");
                        againImage = Image.createImage("/again.png");
                        scoreImage = Image.createImage("/score.png");
                        arrowImage = Image.createImage("/arrow.png");
                        exitImage = Image.createImage("/exit2.png");

                        // The digit array is reused: the in-game digit images were released above
                        // and are replaced by the 0N.png set used for the result numbers.
                        for (int i = 0; i < 10; i++) {
                            digitImages[i] = Image.createImage("/0" + i + ".png");
                        }

                        // The flag is cleared before moving on so that the next song does not end
                        // at once.
                        songEnded = false;
                        gameState++;
                    }
                    break;
                case STATE_RESULT:

                    // Cycles frameCounter through 0 to 100 for the arrow blink.
                    if (frameCounter < 100) {
                        frameCounter++;
                    } else {
                        frameCounter = 0;
                    }

                    // There are only two choices, so either key bit 4 or bit 8 toggles the cursor
                    // between 0 (play again) and 1 (exit).
                    if (((keyState & 4) != 0) || ((keyState & 8) != 0)) {
                        if (menuCursor == 0) {
                            menuCursor = 1;
                        } else {
                            menuCursor = 0;
                        }
                    }

                    // Key 0x10 releases the result images; choice 0 goes back to STATE_GAMELOAD to
                    // replay with the same options, and choice 1 reloads the title images and
                    // returns to the title.
                    if ((keyState & 0x10) != 0) {
                        maxImage = null;
                        coolImage = null;
                        goodImage = null;
                        missImage = null;
                        cartoonImage = null;
                        againImage = null;
                        exitImage = null;
                        arrowImage = null;
                        for (int i = 0; i < 10; i++) {
                            digitImages[i] = null;
                        }
                        System.gc();
                        if (menuCursor == 0) {
                            gameState = STATE_GAMELOAD;
                        } else {
                            gameState = STATE_TITLE;
                            try {
                                titleImage = Image.createImage("/title.png");
                                arrowImage = Image.createImage("/arrow.png");
                                startImage = Image.createImage("/start.png");
                                helpImage = Image.createImage("/help.png");
                                exitImage = Image.createImage("/exit.png");
                                aboutImage = Image.createImage("/about.png");
                                starOneImage = Image.createImage("/star1.png");
                                starTwoImage = Image.createImage("/star2.png");
                            } catch (Exception e) {
                                System.out.println("TASK_LOGO Error!" + e);
                            }
                        }

                        menuCursor = 0;
                        frameCounter = 0;
                    }

                    renderScreen();
                    break;
                case STATE_HELP:
                    // Either key 0x10 or flag bit 0x20000 closes the help page; pendingFlags is
                    // cleared so the flag is not handled twice.
                    if (((keyState & 0x10) != 0) || ((pendingFlags & 0x20000) != 0)) {
                        howToPlayImage = null;
                        System.gc();
                        gameState = STATE_TITLE;
                        pendingFlags = 0;
                    }
                    renderScreen();
                    break;
                case STATE_ABOUT:
                    // Same exit rule as the help page, releasing the about image instead.
                    if (((keyState & 0x10) != 0) || ((pendingFlags & 0x20000) != 0)) {
                        aboutScreenImage = null;
                        System.gc();
                        gameState = STATE_TITLE;
                        pendingFlags = 0;
                    }
                    renderScreen();
                    break;
            }
        } catch (Exception e) {
            System.out.println("Game_Synch Erroe!" + e);
        }

        return 0;
    }

    /**
     * Draws the current gameState into the back buffer only; paintBuffer shows it later. During
     * play it also moves the people, music and shine animations forward, so those animations
     * advance once per render. Any drawing error, such as a null image, is caught and logged.
     */
    private void renderScreen() {
        try {
            switch (gameState) {
                case STATE_LOGO:
                    backGraphics.setColor(255, 255, 255);
                    backGraphics.fillRect(0, 0, 176, 176);

                    // frameCounter reaches 30 on the last render before the title load, so that
                    // frame shows only the white fill.
                    if (frameCounter < 30) {
                        backGraphics.drawImage(splashImageOne, 28, 44, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(splashImageTwo, 33, 110, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case STATE_TITLE:
                    backGraphics.setColor(255, 255, 255);
                    backGraphics.fillRect(0, 0, 176, 176);
                    backGraphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    backGraphics.drawImage(starOneImage, 64, 119, Graphics.TOP | Graphics.LEFT);
                    backGraphics.drawImage(starTwoImage, 109, 119, Graphics.TOP | Graphics.LEFT);

                    // Only the highlighted title item is drawn, at the same spot between the two
                    // stars, so the image itself shows which item is selected.
                    if (menuCursor == 0) {
                        backGraphics.drawImage(startImage, 74, 116, Graphics.TOP | Graphics.LEFT);
                    } else if (menuCursor == 1) {
                        backGraphics.drawImage(helpImage, 74, 116, Graphics.TOP | Graphics.LEFT);
                    } else if (menuCursor == 2) {
                        backGraphics.drawImage(aboutImage, 74, 116, Graphics.TOP | Graphics.LEFT);
                    } else if (menuCursor == 3) {
                        backGraphics.drawImage(exitImage, 74, 116, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case STATE_SELECT:
                    backGraphics.drawImage(optionImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                    // The row under the cursor shows all three choices, with the frame at 55 +
                    // choice * 39, which is x 55, 94 or 133, 3 pixels left of each choice; other
                    // rows show only the chosen image at the first slot.
                    if (menuCursor == 0) {
                        backGraphics.drawImage(partImages[0], 58, 5, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(partImages[1], 97, 5, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(partImages[2], 136, 5, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(frameImage, 55 + selectedPeople * 39, 3, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(partImages[selectedPeople], 58, 5, Graphics.TOP | Graphics.LEFT);
                    }

                    if (menuCursor == 1) {
                        backGraphics.drawImage(musicImages[0], 58, 38, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(musicImages[1], 97, 38, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(musicImages[2], 136, 38, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(frameImage, 55 + selectedMusic * 39, 36, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(musicImages[selectedMusic], 58, 38, Graphics.TOP | Graphics.LEFT);
                    }

                    if (menuCursor == 2) {
                        backGraphics.drawImage(sceneImages[0], 58, 72, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(sceneImages[1], 97, 72, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(sceneImages[2], 136, 72, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(frameImage, 55 + selectedScene * 39, 70, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(sceneImages[selectedScene], 58, 72, Graphics.TOP | Graphics.LEFT);
                    }

                    if (menuCursor == 3) {
                        backGraphics.drawImage(easyImages[selectedDifficulty], 59, 108, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(starOneImage, 51, 110, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(starTwoImage, 87, 110, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(easyImages[selectedDifficulty], 59, 108, Graphics.TOP | Graphics.LEFT);
                    }

                    if (menuCursor == 4) {
                        backGraphics.drawImage(songImage, 59, 141, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(songImage, 59, 141, Graphics.TOP | Graphics.LEFT);
                    }

                    // frameCounter % 10 > 5 holds for 6 to 9, so the arrow is visible on four
                    // ticks out of every ten.
                    if (frameCounter % 10 > 5) {
                        // Rows 0 to 4 get the arrow at y = 12 + cursor * 32, which is 12, 44, 76,
                        // 108 or 140; row 5, the start entry, has its own position at the bottom
                        // right.
                        if (menuCursor <= 4) {
                            backGraphics.drawImage(arrowImage, 3, 12 + (menuCursor * 32), Graphics.TOP | Graphics.LEFT);
                        } else {
                            backGraphics.drawImage(arrowImage, 115, 159, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                case STATE_GAME:
                    backGraphics.setColor(0, 0, 0);
                    backGraphics.fillRect(0, 0, 176, 176);

                    // A lane bar lights when its key bit is set in either keyState or heldKeys, so
                    // a held key keeps the bar lit even though judging reads keyState only.
                    if (((keyState & 0x100) != 0) || ((heldKeys & 0x100) != 0)) {
                        backGraphics.drawImage(barWhiteImage, 2, 71, Graphics.TOP | Graphics.LEFT);
                    }
                    if (((keyState & 0x80) != 0) || ((heldKeys & 0x80) != 0)) {
                        backGraphics.drawImage(barBlueImage, 22, 71, Graphics.TOP | Graphics.LEFT);
                    }
                    if (((keyState & 0x400) != 0) || ((heldKeys & 0x400) != 0)) {
                        backGraphics.drawImage(barBlueImage, 60, 71, Graphics.TOP | Graphics.LEFT);
                    }
                    if (((keyState & 0x200) != 0) || ((heldKeys & 0x200) != 0)) {
                        backGraphics.drawImage(barYellowImage, 36, 71, Graphics.TOP | Graphics.LEFT);
                    }
                    if (((keyState & 0x800) != 0) || ((heldKeys & 0x800) != 0)) {
                        backGraphics.drawImage(barWhiteImage, 74, 71, Graphics.TOP | Graphics.LEFT);
                    }

                    // Notes are drawn only once their y is above 0, so a note spawned at -4 and
                    // then moved to 0 stays hidden until it reaches 4.
                    for (int i = 0; i < activeNoteCount; i++) {
                        if (activeNotes[i * 3 + 2] > 0) {
                            // Lane numbers 1 to 5 map to x 3, 22, 37, 60 and 75, using the white,
                            // blue, yellow, blue, white note images.
                            switch (activeNotes[i * 3]) {
                                case 1:
                                    backGraphics.drawImage(whiteNoteImage, 3, activeNotes[i * 3 + 2], Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 2:
                                    backGraphics.drawImage(blueNoteImage, 22, activeNotes[i * 3 + 2], Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 3:
                                    backGraphics.drawImage(yellowNoteImage, 37, activeNotes[i * 3 + 2], Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 4:
                                    backGraphics.drawImage(blueNoteImage, 60, activeNotes[i * 3 + 2], Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 5:
                                    backGraphics.drawImage(whiteNoteImage, 75, activeNotes[i * 3 + 2], Graphics.TOP | Graphics.LEFT);
                                    break;
                            }
                        }
                    }

                    // Each key cap is drawn pressed with the same keyState-or-heldKeys test as its
                    // lane bar above.
                    if (((keyState & 0x100) == 0) && ((heldKeys & 0x100) == 0)) {
                        backGraphics.drawImage(whiteKeyImage, 2, 143, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(whiteKeyPressedImage, 2, 143, Graphics.TOP | Graphics.LEFT);
                    }

                    if (((keyState & 0x80) == 0) && ((heldKeys & 0x80) == 0)) {
                        backGraphics.drawImage(blueKeyLeftImage, 22, 143, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(blueKeyLeftPressedImage, 22, 143, Graphics.TOP | Graphics.LEFT);
                    }

                    if (((keyState & 0x400) == 0) && ((heldKeys & 0x400) == 0)) {
                        backGraphics.drawImage(blueKeyRightImage, 48, 143, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(blueKeyRightPressedImage, 48, 143, Graphics.TOP | Graphics.LEFT);
                    }

                    if (((keyState & 0x200) == 0) && ((heldKeys & 0x200) == 0)) {
                        backGraphics.drawImage(yellowKeyImage, 36, 143, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(yellowKeyPressedImage, 36, 143, Graphics.TOP | Graphics.LEFT);
                    }

                    if (((keyState & 0x800) == 0) && ((heldKeys & 0x800) == 0)) {
                        backGraphics.drawImage(whiteKeyImage, 74, 143, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(whiteKeyPressedImage, 74, 143, Graphics.TOP | Graphics.LEFT);
                    }

                    // Only one of the three timers is non-zero at a time, because each judgement
                    // clears the other two.
                    if (coolFlashTimer >= 2) {
                        backGraphics.drawImage(coolImage, 19, 80, Graphics.TOP | Graphics.LEFT);
                    }

                    if (goodFlashTimer >= 2) {
                        backGraphics.drawImage(goodImage, 19, 80, Graphics.TOP | Graphics.LEFT);
                    }

                    if (missFlashTimer >= 2) {
                        backGraphics.drawImage(missImage, 24, 80, Graphics.TOP | Graphics.LEFT);
                    }

                    drawCombo();
                    backGraphics.drawImage(backgroundImage, 96, 0, Graphics.TOP | Graphics.LEFT);

                    // Each song uses different positions for its people and music animations.
                    if (selectedMusic == 0) {
                        backGraphics.drawImage(peopleImages[peopleFrame], 106, 60, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(musicSceneImages[musicFrame], 106, 94, Graphics.TOP | Graphics.LEFT);
                    } else if (selectedMusic == 1) {
                        backGraphics.drawImage(peopleImages[peopleFrame], 106, 60, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(musicSceneImages[musicFrame], 103, 94, Graphics.TOP | Graphics.LEFT);
                    } else if (selectedMusic == 2) {
                        backGraphics.drawImage(peopleImages[peopleFrame], 112, 60, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(musicSceneImages[musicFrame], 98, 71, Graphics.TOP | Graphics.LEFT);
                    }
                    // Animation frames advance only when frameCounter is a multiple of 3 and wrap
                    // at peopleCount and musicCount; musicCount must match the number of images
                    // loaded for the song.
                    if (frameCounter % 3 == 0) {
                        if (peopleFrame < peopleCount - 1) {
                            peopleFrame++;
                        } else {
                            peopleFrame = 0;
                        }
                        if (musicFrame < musicCount - 1) {
                            musicFrame++;
                        } else {
                            musicFrame = 0;
                        }
                    }

                    // 22 strips of 8 pixels cover y 0 to 175 along both sides of the note field,
                    // at x 0 and x 94.
                    for (int i = 0; i < 22; i++) {
                        backGraphics.drawImage(frameOneImage, 0, i * 8, Graphics.TOP | Graphics.LEFT);
                        backGraphics.drawImage(frameOneImage, 94, i * 8, Graphics.TOP | Graphics.LEFT);
                    }

                    backGraphics.drawImage(frameTwoImage, 2, 141, Graphics.TOP | Graphics.LEFT);

                    // The shine is drawn above the hit lane for two renders, frames 0 and 1, and
                    // then shineType is cleared; a new hit during that time changes the lane but
                    // does not reset shineFrame.
                    if (shineType > 0) {
                        switch (shineType) {
                            case 1:
                                backGraphics.drawImage(shineImages[shineFrame], 0, 131, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                backGraphics.drawImage(shineImages[shineFrame], 17, 131, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                backGraphics.drawImage(shineImages[shineFrame], 36, 131, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 4:
                                backGraphics.drawImage(shineImages[shineFrame], 55, 131, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 5:
                                backGraphics.drawImage(shineImages[shineFrame], 72, 131, Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                        shineFrame++;

                        if (shineFrame == 2) {
                            shineType = 0;
                            shineFrame = 0;
                        }
                    }
                    break;
                case STATE_RESULT:
                    backGraphics.setColor(0, 0, 0);
                    backGraphics.fillRect(0, 0, 176, 176);

                    // The cool, good and miss images loaded for play are reused here as row
                    // labels; each number is drawn by drawScore on the same row.
                    backGraphics.drawImage(maxImage, 20, 85, Graphics.TOP | Graphics.LEFT);
                    backGraphics.drawImage(coolImage, 10, 10, Graphics.TOP | Graphics.LEFT);
                    backGraphics.drawImage(goodImage, 9, 35, Graphics.TOP | Graphics.LEFT);
                    backGraphics.drawImage(missImage, 20, 60, Graphics.TOP | Graphics.LEFT);
                    backGraphics.drawImage(scoreImage, 45, 110, Graphics.TOP | Graphics.LEFT);
                    backGraphics.drawImage(cartoonImage, 0, 140, Graphics.TOP | Graphics.LEFT);
                    backGraphics.drawImage(againImage, 60, 160, Graphics.TOP | Graphics.LEFT);
                    backGraphics.drawImage(exitImage, 140, 160, Graphics.TOP | Graphics.LEFT);

                    if (frameCounter % 10 > 5) {
                        // The arrow is drawn at x 45 for "again" and x 125 for exit, blinking with
                        // the same frameCounter % 10 > 5 rule as the select screen.
                        backGraphics.drawImage(arrowImage, 45 + menuCursor * 80, 160, Graphics.TOP | Graphics.LEFT);
                    }
                    drawScore();
                    break;
                case STATE_HELP:
                    backGraphics.drawImage(howToPlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case STATE_ABOUT:
                    backGraphics.drawImage(aboutScreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        } catch (Exception e) {
            System.out.println("Draw_Game Error!" + e);
        }
    }

    /**
     * Adds at most one note per call, when the time since the last spawn reaches the delay of the
     * next schedule pair. The new note starts at y -4, and startTime is reset so the next delay
     * counts from this spawn.
     */
    private void spawnNote() {
        // Elapsed time since the previous spawn, or since music start for the first note.
        int elapsed = (int) (System.currentTimeMillis() - startTime);
        // The noteIndex bound comes first, so the schedule is never read past noteTotal pairs.
        if ((noteIndex < noteTotal) && (elapsed >= selectedSchedule[noteIndex * 2 + 1])) {
            activeNotes[activeNoteCount * 3] = selectedSchedule[noteIndex * 2];
            // The delay is stored in the triple but is not read by judging or drawing.
            activeNotes[activeNoteCount * 3 + 1] = selectedSchedule[noteIndex * 2 + 1];
            activeNotes[activeNoteCount * 3 + 2] = -4;
            noteIndex++;
            activeNoteCount++;

            // Timing from now, not from the scheduled moment, means a late tick delays all later
            // notes; for example, a 400 ms gap seen at 416 ms pushes the next note 16 ms later.
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Moves every live note 4 pixels down the field; tick calls it only on even frames.
     */
    private void advanceNotes() {
        for (int i = 0; i < activeNoteCount; i++) {
            activeNotes[i * 3 + 2] = activeNotes[i * 3 + 2] + 4;
        }
    }
    /**
     * Judges each live note by its y, using the keyState bit for its lane: y 132 or 136 with the
     * key gives a good, y 140 gives a cool, and y 144 or more is a miss whether or not a key is
     * pressed. Any change to the judgement totals removes the note, so each note is judged only
     * once.
     */
    private void judgeNotes() {
        for (int i = 0; i < activeNoteCount; i++) {
            // Snapshot of the judgement total, compared at the end of the loop body to tell
            // whether this note was judged.
            int judged = coolCount + goodCount + missCount;
            // Notes move in steps of 4 from -4, so 132 and 136 are the two heights just before the
            // cool height 140.
            if ((activeNotes[(i * 3 + 2)] == 136) || (activeNotes[(i * 3 + 2)] == 132)) {
                switch (activeNotes[(i * 3)]) {
                    case 1:
                        if ((keyState & 0x100) != 0) {
                            goodFlashTimer = 1;
                            coolFlashTimer = 0;
                            missFlashTimer = 0;
                            shineType = 1;
                            combo++;
                            goodCount++;
                            // Integer division adds 50 points per full 20 combo; for example,
                            // combo 19 gives 100, combo 20 gives 150 and combo 45 gives 200.
                            score = score + (100 + (combo / 20 * 50));
                        }
                        break;
                    case 2:

                        if ((keyState & 0x80) != 0) {
                            goodFlashTimer = 1;
                            coolFlashTimer = 0;
                            missFlashTimer = 0;
                            shineType = 2;
                            combo++;
                            goodCount++;
                            score = score + (100 + (combo / 20 * 50));
                        }
                        break;
                    case 3:

                        if ((keyState & 0x200) != 0) {
                            goodFlashTimer = 1;
                            coolFlashTimer = 0;
                            missFlashTimer = 0;
                            shineType = 3;
                            combo++;
                            goodCount++;
                            score = score + (100 + (combo / 20 * 50));
                        }
                        break;
                    case 4:

                        if ((keyState & 0x400) != 0) {
                            goodFlashTimer = 1;
                            coolFlashTimer = 0;
                            missFlashTimer = 0;
                            shineType = 4;
                            combo++;
                            goodCount++;
                            score = score + (100 + (combo / 20 * 50));
                        }
                        break;
                    case 5:

                        if ((keyState & 0x800) != 0) {
                            goodFlashTimer = 1;
                            coolFlashTimer = 0;
                            missFlashTimer = 0;
                            shineType = 5;
                            combo++;
                            goodCount++;
                            score = score + (100 + (combo / 20 * 50));
                        }
                        break;
                }

            }

            // A note still here at 140 was not hit at 132 or 136, since a hit there would have
            // removed it.
            if ((activeNotes[(i * 3 + 2)]) == 140) {
                switch (activeNotes[(i * 3)]) {
                    case 1:

                        if ((keyState & 0x100) != 0) {
                            coolFlashTimer = 1;
                            goodFlashTimer = 0;
                            missFlashTimer = 0;
                            shineType = 1;
                            combo++;
                            coolCount++;
                            // Cool scores double a good: 200 plus 100 per full 20 combo, so combo
                            // 25 gives 300.
                            score = score + (200 + (combo / 20 * 100));
                        }
                        break;
                    case 2:

                        if ((keyState & 0x80) != 0) {
                            coolFlashTimer = 1;
                            goodFlashTimer = 0;
                            missFlashTimer = 0;
                            shineType = 2;
                            combo++;
                            coolCount++;
                            score = score + (200 + (combo / 20 * 100));
                        }
                        break;
                    case 3:

                        if ((keyState & 0x200) != 0) {
                            coolFlashTimer = 1;
                            goodFlashTimer = 0;
                            missFlashTimer = 0;
                            shineType = 3;
                            combo++;
                            coolCount++;
                            score = score + (200 + (combo / 20 * 100));
                        }
                        break;
                    case 4:

                        if ((keyState & 0x400) != 0) {
                            coolFlashTimer = 1;
                            goodFlashTimer = 0;
                            missFlashTimer = 0;
                            shineType = 4;
                            combo++;
                            coolCount++;
                            score = score + (200 + (combo / 20 * 100));
                        }
                        break;
                    case 5:

                        if ((keyState & 0x800) != 0) {
                            coolFlashTimer = 1;
                            goodFlashTimer = 0;
                            missFlashTimer = 0;
                            shineType = 5;
                            combo++;
                            coolCount++;
                            score = score + (200 + (combo / 20 * 100));
                        }
                        break;
                }

            }

            // Checked for every note, so maxCombo records a combo even if a later miss in the same
            // call resets it.
            if (combo > maxCombo) {
                maxCombo = combo;
            }

            // A note at 144 or lower on screen is a miss; notes only reach this height when no hit
            // removed them at 132 to 140.
            if ((activeNotes[(i * 3 + 2)] >= 144)) {
                missFlashTimer = 1;
                coolFlashTimer = 0;
                goodFlashTimer = 0;
                // A miss costs 100 points, with a floor of 0: score 150 becomes 50, while 100 or
                // 80 become 0.
                if (score - 100 > 0) {
                    score = score - 100;
                } else {
                    score = 0;
                }

                combo = 0;
                missCount++;
            }

            // Each judged note is dropped, and the next one moves into slot i. Two notes can share
            // a height in different lanes, so the judged one need not be the oldest.
            if (coolCount + goodCount + missCount > judged) {
                removeNote(i);
                i--;
            }
        }
    }

    /**
     * Shifts every later triple down one slot to drop index, which keeps the notes in spawn order.
     */
    private void removeNote(int index) {
        // The triples stay packed at the front of the array; the last old triple is left in place
        // but falls outside activeNoteCount.
        for (int i = index + 1; i < activeNoteCount; i++) {
            activeNotes[((i - 1) * 3)] = activeNotes[i * 3];
            activeNotes[((i - 1) * 3 + 1)] = activeNotes[i * 3 + 1];
            activeNotes[((i - 1) * 3 + 2)] = activeNotes[i * 3 + 2];
        }
        activeNoteCount--;
    }
    /**
     * Draws the combo label and digits once combo is above 1; the digits show the value combo - 1,
     * in one, two or three digit images. For example, combo 37 draws 3 at x 30 and 6 at x 50, and
     * combo 10 draws only 9.
     */
    private void drawCombo() {
        if (combo > 1) {
            backGraphics.drawImage(comboImage, 31, 14, Graphics.TOP | Graphics.LEFT);
            if (combo <= 10) {
                backGraphics.drawImage(digitImages[combo - 1], 40, 30, Graphics.TOP | Graphics.LEFT);
            } else if (combo <= 100) {
                backGraphics.drawImage(digitImages[(combo - 1) / 10], 30, 30, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(digitImages[(combo - 1) % 10], 50, 30, Graphics.TOP | Graphics.LEFT);
            } else {
                // For three digits, hundreds, tens and units come from (combo - 1) / 100, % 100 /
                // 10 and % 10; combo 124 draws 1, 2, 3.
                backGraphics.drawImage(digitImages[(combo - 1) / 100], 20, 30, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(digitImages[((combo - 1) % 100 / 10)], 40, 30, Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(digitImages[((combo - 1) % 100 % 10)], 60, 30, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    /**
     * Draws five numbers right-aligned with their last digit at x 150, one row each for max combo,
     * cool, good, miss and score. The digits come from the result digit set loaded at song end.
     */
    private void drawScore() {
        int maxm = maxCombo;
        int coolm = coolCount;
        int goodm = goodCount;
        int missm = missCount;
        int scorem = score;
        int loop = 0;
        // Digits are drawn from the right, moving 9 pixels left each time: 305 puts 5 at x 150, 0
        // at x 141 and 3 at x 132; a value below 10 is drawn as a single digit at x 150.
        if (maxm >= 10) {
            do {
                backGraphics.drawImage(digitImages[maxm % 10], 150 - loop * 9, 85, Graphics.TOP | Graphics.LEFT);
                maxm /= 10;
                loop++;
            } while (maxm >= 10);
            backGraphics.drawImage(digitImages[maxm % 10], 150 - loop * 9, 85, Graphics.TOP | Graphics.LEFT);
        } else {
            backGraphics.drawImage(digitImages[maxm], 150, 85, Graphics.TOP | Graphics.LEFT);
        }

        // loop is reset so the next number also starts its last digit at x 150.
        loop = 0;

        if (coolm >= 10) {
            do {

                backGraphics.drawImage(digitImages[coolm % 10], 150 - loop * 9, 10, Graphics.TOP | Graphics.LEFT);
                coolm /= 10;
                loop++;
            } while (coolm >= 10);
            backGraphics.drawImage(digitImages[coolm % 10], 150 - loop * 9, 10, Graphics.TOP | Graphics.LEFT);
        } else {
            backGraphics.drawImage(digitImages[coolm], 150, 10, Graphics.TOP | Graphics.LEFT);
        }

        loop = 0;

        if (goodm >= 10) {
            do {

                backGraphics.drawImage(digitImages[goodm % 10], 150 - loop * 9, 35, Graphics.TOP | Graphics.LEFT);
                goodm /= 10;
                loop++;
            } while (goodm >= 10);
            backGraphics.drawImage(digitImages[goodm % 10], 150 - loop * 9, 35, Graphics.TOP | Graphics.LEFT);
        } else {
            backGraphics.drawImage(digitImages[goodm], 150, 35, Graphics.TOP | Graphics.LEFT);
        }

        loop = 0;

        if (missm >= 10) {
            do {

                backGraphics.drawImage(digitImages[missm % 10], 150 - loop * 9, 60, Graphics.TOP | Graphics.LEFT);
                missm /= 10;
                loop++;
            } while (missm >= 10);
            backGraphics.drawImage(digitImages[missm % 10], 150 - loop * 9, 60, Graphics.TOP | Graphics.LEFT);
        } else {
            backGraphics.drawImage(digitImages[missm], 150, 60, Graphics.TOP | Graphics.LEFT);
        }

        loop = 0;

        // Score is never below 0, because a miss floors it, so every digit index stays in the
        // range 0 to 9.
        if (scorem >= 10) {
            do {
                backGraphics.drawImage(digitImages[scorem % 10], 150 - loop * 9, 110, Graphics.TOP | Graphics.LEFT);
                scorem /= 10;
                loop++;
            } while (scorem >= 10);
            backGraphics.drawImage(digitImages[scorem % 10], 150 - loop * 9, 110, Graphics.TOP | Graphics.LEFT);
        } else {
            backGraphics.drawImage(digitImages[scorem], 150, 110, Graphics.TOP | Graphics.LEFT);
        }
    }
}
