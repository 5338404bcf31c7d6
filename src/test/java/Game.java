import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Boots GameMIDlet in MicroEmulator's in-process host and drives its live canvas: keys go in through
 * keyPressed, as the phone sends them, and the canvas's own loop is ended so that each test ticks
 * update() itself, in a known order.
 */
final class Game {

    /**
     * CONFIRM and BACK are the soft-key codes -6 and -7. The directions are keypad digits: 50 is
     * KEY_NUM2 ('2'), and 52, 54 and 56 are 4, 6 and 8.
     */
    static final int CONFIRM = -6;
    static final int BACK = -7;
    static final int UP = 50;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int DOWN = 56;

    static ZooCanvas canvas;

    /** Starts the MIDlet in the host, ending any earlier one, and returns its canvas with its loop running. */
    static ZooCanvas start() {
        if (GameMIDlet.instance != null) {
            ZooCanvas old = GameMIDlet.instance.screen;
            GameMIDlet.quit();
            // Screen state -1 ends the old canvas's loop, the same way menu() stops a booted
            // canvas before joining its thread.
            old.screenState = -1;
        }
        // Cleared so that menu() boots to the menu again instead of reusing a canvas from the
        // ended MIDlet.
        canvas = null;
        // The system class loader makes the MIDlet share the test's classes, so
        // GameMIDlet.instance and the statics read here are the game's own.
        Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
        return GameMIDlet.instance.screen;
    }

    /** The game on its main menu, with its loop ended. */
    static ZooCanvas menu() throws InterruptedException {
        if (canvas == null || GameMIDlet.instance == null || GameMIDlet.instance.screen != canvas) {
            ZooCanvas booted = start();
            // One CONFIRM skips each of the three splashes.
            for (int i = 0; i < 3; i++) {
                booted.keyPressed(CONFIRM);
            }
            // Waits at most 200 × 50 ms = 10 s for splash phase 7 on the main menu (state 2).
            for (int i = 0; i < 200 && (booted.splashPhase != 7 || booted.screenState != 2); i++) {
                Thread.sleep(50);
            }
            assertEquals(7, booted.splashPhase);
            assertEquals(2, booted.screenState);
            // Ends the canvas's own loop and waits up to 5 s for its thread, so from here only the
            // tests call update().
            booted.screenState = -1;
            booted.gameThread.join(5000);
            canvas = booted;
        }
        // A fresh Random undoes any fixRandom from an earlier test.
        ZooCanvas.random = new Random();
        // A reused canvas keeps whatever the last test left, so these put it back on item 0 of the
        // main menu.
        canvas.dialogState = 0;
        canvas.menuMode = 0;
        canvas.menuIndex = 0;
        canvas.scrollOffset = 0;
        canvas.pendingMenu = 0;
        canvas.pendingScroll = 0;
        canvas.screenState = 2;
        return canvas;
    }

    /** A new game, on the month-start screen (50). */
    static ZooCanvas newGame() throws InterruptedException {
        menu();
        // Item 0 leads to state 10, and a second CONFIRM leads to 50.
        press(CONFIRM, CONFIRM);
        assertEquals(50, canvas.screenState);
        return canvas;
    }

    /** A new game, past the opening message, on the command panel (101). */
    static ZooCanvas panel() throws InterruptedException {
        newGame();
        press(CONFIRM);
        dialog();
        press(CONFIRM);
        until(101);
        return canvas;
    }

    /** Picks command item (0..7) on the command panel, counting from its top. */
    static void command(int item) {
        // Counting must start from the top. With four rows shown, DOWN past the fourth scrolls
        // instead of moving the highlight.
        canvas.menuIndex = 0;
        canvas.scrollOffset = 0;
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(CONFIRM);
    }

    /** Each key as the phone sends it, then, once the host has painted, one tick. */
    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.serviceRepaints();
            canvas.update();
        }
    }

    /** Ticks until screenState reaches state, at most 2000 ticks. */
    static void until(int state) {
        // The cap turns a state that is never reached into a failed assertion rather than a hang.
        for (int i = 0; i < 2000 && canvas.screenState != state; i++) {
            canvas.update();
        }
        assertEquals(state, canvas.screenState);
    }

    /** Ticks on, confirming each message as it ends, until screenState reaches state. */
    static void through(int state) {
        for (int i = 0; i < 2000 && canvas.screenState != state; i++) {
            // State 2 is a message fully typed and waiting. dialog() ticks while it is 1, which is
            // still typing.
            if (canvas.dialogState == 2) {
                press(CONFIRM);
            } else {
                canvas.update();
            }
        }
        assertEquals(state, canvas.screenState);
    }

    /** Types the current message to its end and returns its text. */
    static String dialog() {
        for (int i = 0; i < 500 && canvas.dialogState == 1; i++) {
            canvas.update();
        }
        return text();
    }

    /** The dialog's lines as they stand, joined. */
    static String text() {
        try {
            Field field = ZooCanvas.class.getDeclaredField("dialogLines");
            field.setAccessible(true);
            StringBuilder text = new StringBuilder();
            for (String line : (String[]) field.get(canvas)) {
                text.append(line);
            }
            return text.toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes nextRandom return value from now on. */
    static void fixRandom(final int value) {
        ZooCanvas.random = new Random() {
            public int nextInt() {
                // Only nextInt is replaced. 5 << 17 is 655360, and a value of 16384 or more shifts
                // into the sign bit and turns negative.
                return value << 17;
            }
        };
    }

    /** Paints one frame and returns the strings drawn, each as text@colour; nothing else is drawn. */
    static List<String> paint() {
        final List<String> drawn = new ArrayList<String>();
        canvas.serviceRepaints();
        // Only drawString is recorded. Text drawn through any other Graphics method is not in the
        // list.
        canvas.paint(new Graphics() {
            int color;

            public void setColor(int rgb) {
                // The top byte is dropped so colours read as RGB. toHexString gives no leading
                // zeros, so pure blue is listed as ff.
                color = rgb & 0xffffff;
            }

            public void setColor(int red, int green, int blue) {
                color = (red << 16) | (green << 8) | blue;
            }

            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text + "@" + Integer.toHexString(color));
            }

            public void setFont(Font font) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void clipRect(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }
        });
        return drawn;
    }

    /** The saved record. */
    static byte[] record() throws Exception {
        // With createIfNecessary false, a store that does not exist yet throws instead of being
        // made.
        RecordStore store = RecordStore.openRecordStore("ghostl", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
