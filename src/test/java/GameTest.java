/*
 * Drives the game headlessly: launch() boots the MIDlet in the emulator once, waits for the title,
 * then stops the game loop so each test advances the game only through its own step() calls. State
 * is read and written by reflection on O2Jam10's private fields, and drawing is checked by
 * matching one pixel of a resource image against the back buffer. Every test starts on the title
 * screen with cursor 0, which atTitle() restores from wherever the last test left off, relaunching
 * if the MIDlet has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game's jobs in the headless emulator: the MIDlet starts as the host starts it, then
 * the tests stop its loop and step it one tick at a time, with key events in through the canvas.
 */
public class GameTest {
    private static final int LOGO = 1, TITLE = 2, SELECT = 3, GAMELOAD = 4, GAME = 5, RESULT = 6, HELP = 7, ABOUT = 8;
    /**
     * Same code as GameScreen's BACK_KEY, so pressing it sets the back flag.
     */
    private static final int SOFT_KEY_1 = -6;
    private static final String[] CHOICES = {"selectedPeople", "selectedMusic", "selectedScene", "selectedDifficulty"};

    /**
     * Static so one launch serves all tests; atTitle relaunches only when the game is missing or
     * its MIDlet has ended.
     */
    private static GameMIDlet midlet;
    private static O2Jam10 game;
    private static int firstState;
    private static long titleAfter;

    private static void launch() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        long begin = System.currentTimeMillis();
        while (Display.getDisplay(midlet).getCurrent() == null) {
            Thread.sleep(20);
        }
        game = (O2Jam10) Display.getDisplay(midlet).getCurrent();
        firstState = state();
        // Gives up after 10 s, so a game stuck before the title still ends the launch and then
        // fails the timing test.
        while (state() != TITLE && System.currentTimeMillis() - begin < 10000) {
            Thread.sleep(20);
        }
        titleAfter = System.currentTimeMillis() - begin;
        // Stopping the loop and waiting three frames lets the loop thread finish its last pass
        // before the tests start stepping by hand.
        game.stop();
        Thread.sleep(3 * GameScreen.FRAME_DELAY);
    }

    @Before
    public void atTitle() throws Exception {
        if (game == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            launch();
        }
        // On the result screen cursor 0 replays; moving to 1 makes the fire below return to the
        // title.
        if (state() == RESULT && get("menuCursor") == 0) {
            act(Canvas.RIGHT);
        }
        if (state() != TITLE) {
            press(state() == RESULT ? game.getKeyCode(Canvas.FIRE) : SOFT_KEY_1);
        }
        // The title menu has four items and RIGHT wraps from 3 to 0, so at most three presses.
        while (get("menuCursor") != 0) {
            act(Canvas.RIGHT);
        }
        game.step();
        assertEquals(TITLE, state());
    }

    @Test
    public void startShowsSplashThenTitle() throws Exception {
        assertTrue(firstState <= LOGO);
        // Measured from after Headless.main returns to the first 20 ms poll that sees TITLE, so it
        // can read up to one poll late.
        assertTrue("title after " + titleAfter + " ms", titleAfter > 2500 && titleAfter < 10000);
        assertDrawn("/title.png", 0, 0);
    }

    @Test
    public void aPressIsSeenByOneTickAndAHeldKeyDoesNotRepeat() throws Exception {
        // The key stays held across two ticks, yet the cursor moves once: only a new press steps
        // the menu.
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        game.step();
        game.step();
        assertEquals(1, get("menuCursor"));
        game.keyReleased(game.getKeyCode(Canvas.RIGHT));
        game.step();
        assertEquals(1, get("menuCursor"));
        assertEquals(0, game.heldKeys);
    }

    @Test
    public void titleMenuWrapsAtBothEnds() throws Exception {
        // From cursor 0, LEFT wraps to the last item, 3, which shows the exit art.
        act(Canvas.LEFT);
        assertEquals(3, get("menuCursor"));
        assertDrawn("/exit.png", 80, 120);
        act(Canvas.RIGHT);
        assertEquals(0, get("menuCursor"));
        assertDrawn("/start.png", 80, 120);
    }

    @Test
    public void helpAndAboutReturnToTheTitleWithItsArt() throws Exception {
        // Cursor 1 opens help; the title keeps its cursor, so after returning one more RIGHT
        // reaches 2, about.
        act(Canvas.RIGHT);
        act(Canvas.FIRE);
        assertEquals(HELP, state());
        assertDrawn("/how.png", 0, 0);
        act(Canvas.FIRE);
        assertEquals(TITLE, state());
        assertDrawn("/title.png", 0, 0);
        act(Canvas.RIGHT);
        act(Canvas.FIRE);
        assertEquals(ABOUT, state());
        assertDrawn("/about0.png", 0, 0);
        press(SOFT_KEY_1);
        assertEquals(TITLE, state());
        assertDrawn("/title.png", 0, 0);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // Cursor 3 is exit; afterwards the current MIDlet differs, so the next atTitle relaunches.
        act(Canvas.LEFT);
        act(Canvas.FIRE);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void selectScreenRowsAndChoicesWrapAndBackReturnsToTitle() throws Exception {
        act(Canvas.FIRE);
        assertEquals(SELECT, state());
        // Six select rows: UP from 0 wraps to 5 and DOWN wraps back.
        act(Canvas.UP);
        assertEquals(5, get("menuCursor"));
        act(Canvas.DOWN);
        assertEquals(0, get("menuCursor"));
        for (int row = 0; row < 4; row++) {
            // Rows 0 to 2 offer choices 0 to 2 and row 3 offers 0 to 1, so LEFT from 0 lands on 2
            // or 1.
            int last = row == 3 ? 1 : 2;
            while (get(CHOICES[row]) != 0) {
                act(Canvas.RIGHT);
            }
            act(Canvas.LEFT);
            assertEquals(CHOICES[row], last, get(CHOICES[row]));
            act(Canvas.RIGHT);
            assertEquals(CHOICES[row], 0, get(CHOICES[row]));
            act(Canvas.DOWN);
        }
        // The cursor is now on row 4, where fire leaves the screen unchanged.
        act(Canvas.FIRE);
        assertEquals(SELECT, state());
        press(SOFT_KEY_1);
        assertEquals(TITLE, state());
        assertDrawn("/title.png", 0, 0);
    }

    @Test
    public void startOnTheLastRowLoadsTheChosenArtAndSchedule() throws Exception {
        // Choices people 1, music 2, scene 2, difficulty 1 give noteTotal 269; all zeros give 110.
        startRound(1, 2, 2, 1);
        assertEquals(269, get("noteTotal"));
        // Frames are read before the tick whose drawing is checked; the choices name the files,
        // e.g. scene 2 draws bg2 and music 2 draws music2_<frame>.
        int peopleFrame = get("peopleFrame");
        int musicFrame = get("musicFrame");
        game.step();
        assertDrawn("/bg2.png", 170, 2);
        assertDrawn("/people1_" + peopleFrame + ".png", 115, 62);
        assertDrawn("/music2_" + musicFrame + ".png", 100, 100);
        startRound(0, 0, 0, 0);
        assertEquals(110, get("noteTotal"));
    }

    @Test
    public void aRoundPlaysTheMusicDropsNotesAndBackStopsIt() throws Exception {
        startRound(0, 0, 0, 0);
        Player player = player();
        assertEquals(Player.STARTED, player.getState());
        assertEquals(1, get("activeNoteCount"));
        // Each note takes three ints in activeNotes with its y at offset 2; two ticks move the
        // first note down 4.
        int y = notes()[2];
        game.step();
        game.step();
        assertEquals(y + 4, notes()[2]);
        press(SOFT_KEY_1);
        assertEquals(TITLE, state());
        assertEquals(Player.CLOSED, player.getState());
        game.step();
        assertDrawn("/title.png", 0, 0);
    }

    @Test
    public void hitsScoreByWindowLaneAndCombo() throws Exception {
        startRound(0, 0, 0, 0);
        set("noteIndex", get("noteTotal"));
        // Lane 1 at y 140 with key 1 is cool, +200 and removed; lane 3 at 132 with key 3 is good,
        // +100 to 300 and combo 2; lane 2 at 128, and a lane-4 note with key 5, score nothing.
        judge(1, 140, Canvas.KEY_NUM1);
        assertEquals(1, get("coolCount"));
        assertEquals(200, get("score"));
        assertEquals(0, get("activeNoteCount"));
        judge(3, 132, Canvas.KEY_NUM3);
        assertEquals(1, get("goodCount"));
        assertEquals(300, get("score"));
        assertEquals(2, get("combo"));
        judge(2, 128, Canvas.KEY_NUM2);
        judge(4, 140, Canvas.KEY_NUM5);
        assertEquals(300, get("score"));
        assertEquals(1, get("activeNoteCount"));
        set("combo", 19);
        judge(5, 140, Canvas.KEY_NUM5);
        assertEquals(600, get("score"));
        assertEquals(20, get("maxCombo"));
        // Two notes at 136 in lanes 1 and 2: key 2 scores the lane-2 note as good and leaves the
        // lane-1 note first in the array.
        judge(1, 136, Canvas.KEY_NUM2, 2);
        assertEquals(2, get("goodCount"));
        assertEquals(1, get("activeNoteCount"));
        assertEquals(1, notes()[0]);
    }

    @Test
    public void aMissCostsAHundredFlooredAtZeroAndEndsTheCombo() throws Exception {
        startRound(0, 0, 0, 0);
        set("noteIndex", get("noteTotal"));
        set("score", 150);
        set("combo", 7);
        // A note at 144 with no key is a miss: 150 drops to 50 and the combo resets; a second miss
        // floors the score at 0 rather than -50.
        judge(2, 144, 0);
        assertEquals(50, get("score"));
        assertEquals(0, get("combo"));
        assertEquals(1, get("missCount"));
        judge(2, 144, 0);
        assertEquals(0, get("score"));
        // Two notes at 144 both miss in one tick, raising missCount from 2 to 4 and emptying the
        // list.
        judge(1, 144, 0, 2);
        assertEquals(4, get("missCount"));
        assertEquals(0, get("activeNoteCount"));
    }

    @Test
    public void aFourFrameMusicAfterAFiveFrameOneDrawsEveryFrame() throws Exception {
        startRound(0, 0, 0, 0);
        // Music 0 is stepped until its fifth frame, index 4; music 1 must then stay on frames 0 to
        // 3 across six ticks.
        while (get("musicFrame") != 4) {
            game.step();
        }
        press(SOFT_KEY_1);
        startRound(0, 1, 0, 0);
        for (int i = 0; i < 6; i++) {
            game.step();
            assertTrue(get("musicFrame") < 4);
        }
    }

    @Test
    public void theSongsEndShowsTheResultThenAgainReplaysAndExitReturnsToTitle() throws Exception {
        startRound(2, 1, 1, 0);
        set("noteIndex", get("noteTotal"));
        judge(1, 140, Canvas.KEY_NUM1);
        endSong();
        assertDrawn("/01.png", 151, 11);
        assertDrawn("/02.png", 133, 111);
        // The result menu has two items: LEFT wraps 0 to 1, RIGHT returns to 0, replay, which
        // reloads with the same choices.
        act(Canvas.LEFT);
        assertEquals(1, get("menuCursor"));
        act(Canvas.RIGHT);
        act(Canvas.FIRE);
        assertEquals(GAMELOAD, state());
        game.step();
        game.step();
        assertEquals(GAME, state());
        assertEquals(0, get("score") + get("coolCount") + get("maxCombo"));
        assertDrawn("/bg1.png", 170, 2);
        endSong();
        act(Canvas.RIGHT);
        act(Canvas.FIRE);
        assertEquals(TITLE, state());
        assertDrawn("/title.png", 0, 0);
    }

    /** From the title: sets the four choices with the keys and starts the round's first tick. */
    private static void startRound(int people, int music, int scene, int difficulty) throws Exception {
        if (state() != TITLE) {
            press(SOFT_KEY_1);
        }
        act(Canvas.FIRE);
        int[] wanted = {people, music, scene, difficulty};
        for (int row = 0; row < 4; row++) {
            while (get(CHOICES[row]) != wanted[row]) {
                act(Canvas.RIGHT);
            }
            act(Canvas.DOWN);
        }
        act(Canvas.DOWN);
        act(Canvas.FIRE);
        assertEquals(GAMELOAD, state());
        game.step();
        game.step();
        assertEquals(GAME, state());
    }

    /** Puts a note at y in lane, then in each other lane, presses the key (0 for none) and runs a tick that moves no note. */
    private static void judge(int lane, int y, int keyCode, int... otherLanes) throws Exception {
        // Slot i holds its lane at 3i and y at 3i+2, leaving 3i+1 at 0; the first note is slot 0
        // and the others follow.
        int[] notes = new int[100];
        notes[0] = lane;
        notes[2] = y;
        for (int i = 0; i < otherLanes.length; i++) {
            notes[i * 3 + 3] = otherLanes[i];
            notes[i * 3 + 5] = y;
        }
        set("activeNotes", notes);
        set("activeNoteCount", 1 + otherLanes.length);
        set("frameCounter", 0);
        // Released before the tick, so the tick sees the press through pressedKeys while heldKeys
        // is already clear.
        if (keyCode != 0) {
            game.keyPressed(keyCode);
            game.keyReleased(keyCode);
        }
        game.step();
    }

    private static void endSong() throws Exception {
        // setMediaTime takes microseconds, so this is 119.5 s; then waits at most 200 polls of 20
        // ms, 4 s, for playerUpdate to raise songEnded.
        player().setMediaTime(119500000L);
        for (int i = 0; i < 200 && !game.songEnded; i++) {
            Thread.sleep(20);
        }
        game.step();
        game.step();
        assertEquals(RESULT, state());
    }

    private static void act(int gameAction) {
        press(game.getKeyCode(gameAction));
    }

    private static void press(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        game.step();
    }

    private static void assertDrawn(String png, int x, int y) throws Exception {
        // Compares only the top-left pixel of the resource image with the back buffer's pixel at
        // (x, y), ignoring alpha.
        assertEquals(png, rgb(Image.createImage(png), 0, 0), rgb((Image) field("backBuffer").get(null), x, y));
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    private static Player player() throws Exception {
        return (Player) field("midiPlayer").get(game);
    }

    private static int[] notes() throws Exception {
        return (int[]) field("activeNotes").get(null);
    }

    private static int state() throws Exception {
        return get("gameState");
    }

    private static int get(String name) throws Exception {
        // Passing null works only for static fields, so the fields read and set here must be
        // static.
        return field(name).getInt(null);
    }

    private static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        Field field = O2Jam10.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
