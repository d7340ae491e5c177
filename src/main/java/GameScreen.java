/*
 * Runs the game on its own thread: each pass of run() hands the keys pressed since the last pass
 * to the subclass's tick(), repaints through paintBuffer() and sleeps out the rest of a 100 ms
 * frame. Key callbacks fold key codes into bit masks under the screen's lock, which step() also
 * takes. The loop lasts while loop names the running thread, so stop() or a new start() ends the
 * old thread after its current pass.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: runs the tick loop, turns key events into the bits the game reads and
 * raises songEnded when the music player reaches the end of its media.
 */
public abstract class GameScreen extends Canvas implements Runnable, PlayerListener {
    protected static final int FRAME_DELAY = 100;
    private static final int BACK_KEY = -6; // the left soft key

    // Bits 1 up, 2 down, 4 left, 8 right, 0x10 fire; lanes 1 to 5 on keys 1 to 5.
    private static final int[] LANE_BITS = new int[]{0x100, 0x80, 0x200, 0x400, 0x800};

    /** Keys pressed since the previous tick. */
    protected int keyState;
    /** Keys down now. */
    protected int heldKeys;
    /** 0x20000: back was pressed. */
    protected volatile int pendingFlags;
    protected long startTime;
    protected volatile boolean songEnded;

    private int pressedKeys;
    private MIDlet midlet;
    private volatile Thread loop;

    public abstract int tick();

    public abstract void paintBuffer(Graphics g);

    public void start(MIDlet owner) {
        midlet = owner;
        loop = new Thread(this);
        loop.start();
    }

    public void stop() {
        loop = null;
    }

    public void notifyDestroyed() {
        stop();
        midlet.notifyDestroyed();
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long begin = System.currentTimeMillis();
            step();
            // Exit ends the MIDlet inside the step; its display is gone then.
            if (loop == Thread.currentThread()) {
                repaint();
                serviceRepaints();
            }
            // Example: a 30 ms pass leaves a 70 ms sleep; a 130 ms pass gives -30, so the sleep is
            // 1 ms instead.
            long rest = FRAME_DELAY - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                System.out.println("Loop Error!" + e);
            }
        }
    }

    /** One tick: takes the keys pressed since the last one and steps the game. */
    void step() {
        // Same lock as keyPressed, so a press landing between the read and the clear is not lost,
        // and each press reaches exactly one tick.
        synchronized (this) {
            keyState = pressedKeys;
            pressedKeys = 0;
        }
        tick();
    }

    protected void paint(Graphics g) {
        paintBuffer(g);
    }

    protected synchronized void keyPressed(int keyCode) {
        if (keyCode == BACK_KEY) {
            pendingFlags |= 0x20000;
        }
        int bits = keyBits(keyCode);
        pressedKeys |= bits;
        heldKeys |= bits;
    }

    protected synchronized void keyReleased(int keyCode) {
        // Only heldKeys is cleared, so a key pressed and released before the next tick still
        // reaches it through pressedKeys.
        heldKeys &= ~keyBits(keyCode);
    }

    private int keyBits(int keyCode) {
        // Example: KEY_NUM3 gives LANE_BITS[2], 0x200. Lane keys are tested first, so a number key
        // the device also maps to a game action gives only its lane bit; keys matching neither
        // give 0.
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM5) {
            return LANE_BITS[keyCode - KEY_NUM1];
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x10;
        }
        return 0;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (END_OF_MEDIA.equals(event)) {
            songEnded = true;
        }
    }
}
