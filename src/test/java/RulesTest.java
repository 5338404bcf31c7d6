/*
 * Checks, one test each, the rules behind the jobs, mostly by setting canvas fields, jumping
 * straight to the screen that applies a rule and ticking once. The rules covered are the save
 * format, continuing, dialog arguments and scrolling, list wrapping, the report, bankruptcy,
 * import countdowns, the gate price, month events, star levels and the random spread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules that the jobs rest on, each checked where the game applies it. */
public class RulesTest {

    /**
     * Aliases of Game's key codes, as in JobsTest.
     */
    static final int CONFIRM = Game.CONFIRM;
    static final int BACK = Game.BACK;
    static final int UP = Game.UP;
    static final int DOWN = Game.DOWN;

    @Test
    public void saveRecordRoundTripsTheWholeGame() throws Exception {
        ZooCanvas c = Game.panel();
        c.gameMonth = 17;
        // Negative funds and a -1 slot value are included so the round trip must keep signs.
        c.funds = -300;
        c.rating = 77;
        c.mapGrid[4][4] = 12;
        c.animalSlots[12][0] = 27;
        c.animalSlots[12][1] = 99;
        c.animalSlots[12][2] = -1;
        c.adsRunning[3] = 6;
        c.speedLevel = 1;
        c.lastPlayDay = 20437;
        c.saveGame();
        c.funds = 0;
        c.rating = 0;
        c.mapGrid[4][4] = 0;
        c.animalSlots[12][1] = 0;
        c.adsRunning[3] = 0;
        c.speedLevel = 0;
        c.lastPlayDay = 0;
        // loadGame returns 2 for this record and puts back every field that was cleared.
        assertEquals(2, c.loadGame());
        assertEquals(17, c.gameMonth);
        assertEquals(-300, c.funds);
        assertEquals(77, c.rating);
        assertEquals(12, c.mapGrid[4][4]);
        assertEquals(27, c.animalSlots[12][0]);
        assertEquals(99, c.animalSlots[12][1]);
        assertEquals(-1, c.animalSlots[12][2]);
        assertEquals(6, c.adsRunning[3]);
        assertEquals(1, c.speedLevel);
        assertEquals(20437, c.lastPlayDay);
    }

    @Test
    public void continueResumesTheDayPreviewButNotAFinishedGame() throws Exception {
        ZooCanvas c = Game.panel();
        Game.command(7);
        Game.until(191);
        Game.press(CONFIRM);
        Game.through(490);
        Game.press(CONFIRM);
        Game.until(501);
        Game.press(CONFIRM);
        Game.until(511);
        // DOWN and CONFIRM on the pause screen save and go to the menu. The record's byte 1 then
        // holds 2, and continue resumes at the day preview (490).
        Game.press(DOWN, CONFIRM);
        Game.paint();
        assertEquals(2, c.screenState);
        assertEquals(2, Game.record()[1]);
        Game.press(DOWN, CONFIRM);
        assertEquals(490, c.screenState);

        // A saved game with mode -1 cannot be continued, and the menu stays on screen 2.
        c.mode = -1;
        c.saveGame();
        c.screenState = 2;
        c.menuIndex = 0;
        Game.press(DOWN, CONFIRM);
        assertEquals(2, c.screenState);
    }

    @Test
    public void dialogFillsItsArgumentsWholeAndScrollsWithinItsLines() throws Exception {
        ZooCanvas c = Game.panel();
        c.argStrings[0] = "12345";
        c.argStrings[1] = "678";
        // Text 48 is the monthly visitor line. After eight ticks, seven typed characters are
        // followed by the whole of argument 0, so an argument appears in a single tick.
        c.startDialog(1, 48);
        for (int tick = 0; tick < 8; tick++) {
            c.update();
        }
        assertEquals("这个月的游客是12345", Game.text());
        assertEquals("这个月的游客是12345人。收入是678元。", Game.dialog());
        // The filled text takes two lines, so the line cursor runs 0..1 and stops at each end
        // rather than wrapping.
        assertEquals(1, c.maxCursor);
        assertEquals(1, c.cursor);
        Game.press(DOWN);
        assertEquals(1, c.cursor);
        Game.press(UP, UP);
        assertEquals(0, c.cursor);
        Game.press(DOWN);
        assertEquals(1, c.cursor);
    }

    @Test
    public void listsScrollWrapAndDropASelectionLeftFromALongerList() throws Exception {
        ZooCanvas c = Game.panel();
        // At star level 4 the import list has more than four candidates. It scrolls and wraps like
        // the panel: UP from the top shows the last four, with row 3 highlighted.
        c.starLevel = 4;
        Game.command(1);
        Game.until(131);
        int total = c.candidateCount;
        assertTrue(total > 4);
        Game.press(UP);
        assertEquals(total - 4, c.scrollOffset);
        assertEquals(3, c.menuIndex);
        Game.press(DOWN);
        assertEquals(0, c.scrollOffset + c.menuIndex);
        Game.press(DOWN, DOWN, DOWN, DOWN);
        assertEquals(1, c.scrollOffset);
        assertEquals(3, c.menuIndex);
        Game.press(UP, UP, UP, UP);
        assertEquals(0, c.scrollOffset);
        assertEquals(0, c.menuIndex);

        Game.press(BACK);
        Game.until(101);
        Game.command(0);
        Game.until(111);
        assertEquals(3, c.candidateCount);
        // Row 3 is left over from the longer list, but the exhibit list has only three candidates;
        // DOWN then gives row 1.
        c.menuIndex = 3;
        Game.press(DOWN);
        assertEquals(1, c.menuIndex);
    }

    @Test
    public void reportCountsKeepersAndAdsAndGivesThreeVerdicts() throws Exception {
        ZooCanvas c = Game.panel();
        c.keeperCount = 3;
        Arrays.fill(c.adsRunning, (short) 1);
        c.ticketPrice = 5;
        // Expenses are 135 in each case: 3 keepers at 10 make 30, and the five ads make the other
        // 105. Income at price 5 is 150, 135 or 100, so profit is 15, 0 or −35, and each gives a
        // different verdict text.
        int[][] visitorsAndVerdict = {{30, 55}, {27, 59}, {20, 65}};
        for (int[] row : visitorsAndVerdict) {
            c.funds = 1000;
            c.visitorsToday = row[0];
            c.dialogState = 0;
            c.screenState = 704;
            c.update();
            assertEquals("135", c.argStrings[0]);
            c.dialogState = 0;
            c.screenState = 710;
            c.update();
            assertEquals(row[1], c.textIndex);
            assertEquals(1000 + 5 * row[0] - 135, c.funds);
        }
    }

    @Test
    public void bankruptcyComesOnlyAfterTwoNegativeMonthsInARow() throws Exception {
        ZooCanvas c = Game.panel();
        // Only negative funds in two month ends in a row bankrupt the zoo. A positive month resets
        // the count, so the counts go 1, 0, 1, 2, and the fourth month ends at screen 10.
        int[] funds = {-5, 10, -5, -5};
        int[] failCounts = {1, 0, 1, 2};
        for (int month = 0; month < funds.length; month++) {
            c.funds = (short) funds[month];
            c.dialogState = 0;
            c.screenState = 712;
            c.update();
            Game.through(month < 3 ? 50 : 10);
            assertEquals(failCounts[month], c.failCount);
        }
        assertEquals(-1, c.mode);
        assertEquals(3, c.gameMonth);
    }

    @Test
    public void importsBecomeReadyToShowAfterTheirMonths() throws Exception {
        ZooCanvas c = Game.panel();
        Game.command(1);
        Game.until(131);
        Game.press(CONFIRM);
        Game.through(101);
        Game.command(1);
        Game.until(131);
        // After buying, the import list shows that three months remain.
        assertTrue(Game.paint().contains("还有3个月。@ffffff"));
        for (int month = 0; month < 3; month++) {
            // Each month advance raises animal 9's status by one: 2, 3, 4, and then 5.
            assertEquals(2 + month, c.animalStatus[9]);
            c.screenState = 750;
            c.update();
        }
        assertEquals(5, c.animalStatus[9]);
        // Screen 110 rebuilds the exhibit list, and animal 9, now at status 5, appears among the
        // first four candidates.
        c.screenState = 110;
        c.update();
        assertTrue(Arrays.asList(c.candidates[0], c.candidates[1], c.candidates[2], c.candidates[3]).contains((short) 9));
    }

    @Test
    public void visitorsTurnAwayAtTheGateWhenTheTicketIsDear() throws Exception {
        ZooCanvas c = Game.panel();
        // At price 9 with the random source fixed at 0, every visitor turns back at the gate.
        c.ticketPrice = 9;
        Game.fixRandom(0);
        c.screenState = 500;
        Game.until(580);
        assertEquals(0, c.visitorsToday);
    }

    @Test
    public void monthEventFiveWinsOrLosesFunds() throws Exception {
        ZooCanvas c = Game.newGame();
        // With the roll fixed, the month-3 start gives event five. At 300 funds it wins 300 (to
        // 600) and leaves the ticket price alone, but at 700 funds it loses 300 (to 400).
        Game.fixRandom(5);
        c.gameMonth = 3;
        Game.press(CONFIRM);
        assertEquals(600, c.funds);
        assertEquals(1, c.ticketPrice);
        assertEquals("园长!我们竟然中奖了！用这笔资金建设很好的动物乐园吧！", Game.dialog());

        c.funds = 700;
        c.dialogState = 0;
        c.screenState = 50;
        Game.press(CONFIRM);
        assertEquals(400, c.funds);
        assertEquals("园长!不好了！我们的钱被偷走了！哎呀怎么办？", Game.dialog());
    }

    @Test
    public void starLevelFollowsTheRatingEveryThirdMonth() throws Exception {
        ZooCanvas c = Game.newGame();
        c.gameMonth = 2;
        // At month 2, a rating of 45 raises a one-star zoo to two stars, and a rating of 10 lowers
        // it back to one star.
        c.rating = 45;
        c.starLevel = 1;
        Game.press(CONFIRM);
        assertEquals(2, c.starLevel);
        assertEquals("干得好!评价为2星的动物乐园!", Game.dialog());

        c.rating = 10;
        c.dialogState = 0;
        c.screenState = 50;
        Game.press(CONFIRM);
        assertEquals(1, c.starLevel);
        assertEquals("已经被评价为1星的动物乐园。", Game.dialog());
    }

    @Test
    public void randomRollsSpreadEvenly() throws Exception {
        ZooCanvas c = Game.menu();
        int[] events = new int[9];
        int zeros = 0;
        // Over 90000 rolls every value is non-negative, with fewer than 20 zeros. Each remainder
        // mod 9 must fall between 9000 and 11000, around the expected 10000.
        for (int roll = 0; roll < 90000; roll++) {
            short value = c.nextRandom();
            assertTrue(value >= 0);
            if (value == 0) {
                zeros++;
            }
            events[value % 9]++;
        }
        assertTrue(zeros < 20);
        for (int count : events) {
            assertTrue(count > 9000 && count < 11000);
        }
    }
}
