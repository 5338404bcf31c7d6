/*
 * Plays each feature of the game end to end in the emulated MIDlet. Each test takes its canvas
 * from Game's helpers and sets fields directly to reach the case it needs. It then sends key
 * codes, ticks update() and checks screen states, fields, dialog text, painted strings and the
 * record store. Game.menu reuses the booted canvas while it is still the MIDlet's screen and
 * resets only menu and dialog fields, so a test must overwrite any game state it depends on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test for each job in JOBS.md, played through the game as MicroEmulator runs it. */
public class JobsTest {

    /**
     * Short aliases for Game's key codes: the soft keys (-6, -7) and the keypad digits 2, 4, 6 and
     * 8 used as arrows.
     */
    static final int CONFIRM = Game.CONFIRM;
    static final int BACK = Game.BACK;
    static final int UP = Game.UP;
    static final int DOWN = Game.DOWN;
    static final int LEFT = Game.LEFT;
    static final int RIGHT = Game.RIGHT;

    @Test
    public void job01StartShowsThreeSplashesThenTheMenuAndWritesTheStore() throws Exception {
        // Runs against the wall clock because the splash loop runs on the canvas's own thread,
        // which Game.start leaves running.
        long begin = System.currentTimeMillis();
        ZooCanvas c = Game.start();
        while (c.splashPhase == 0 && System.currentTimeMillis() - begin < 5000) {
            Thread.sleep(10);
        }
        assertEquals(1, c.splashPhase);
        // The first splash may not show before 2000 ms have passed.
        assertTrue(System.currentTimeMillis() - begin >= 2000);
        long skipped = System.currentTimeMillis();
        // The key skips the rest of the first splash at once, but the later splashes still take at
        // least 2000 ms in total before the menu appears.
        c.keyPressed(CONFIRM);
        assertEquals(2, c.splashPhase);
        while ((c.splashPhase != 7 || c.screenState != 2) && System.currentTimeMillis() - skipped < 5000) {
            Thread.sleep(10);
        }
        assertTrue(System.currentTimeMillis() - skipped >= 2000);
        assertEquals(7, c.splashPhase);
        assertEquals(2, c.screenState);
        // The store written at boot is expected to hold -1 at byte 1. Job 12 and the continue rule
        // show that a save changes this byte.
        assertEquals(-1, Game.record()[1]);
    }

    @Test
    public void job02MainMenuWrapsAndOpensAnItem() throws Exception {
        ZooCanvas c = Game.menu();
        // The menu has six items (0..5), and UP from item 0 wraps to item 5.
        Game.press(UP);
        assertEquals(5, c.menuIndex);
        Game.press(DOWN);
        assertEquals(0, c.menuIndex);
        // Item 3 opens screen 119, which job 18 shows is the help screen.
        Game.press(DOWN, DOWN, DOWN, CONFIRM);
        assertEquals(119, c.screenState);
    }

    @Test
    public void job03NewGameSetsUpAFreshZoo() throws Exception {
        ZooCanvas c = Game.menu();
        // Leftovers are planted in every part of the game state so the test can show that a new
        // game resets each of them.
        c.funds = 5;
        c.rating = 90;
        c.animalStatus[9] = 5;
        c.mapGrid[0][3] = 3;
        c.animalSlots[3][0] = 7;
        c.adsRunning[2] = 4;
        Game.press(CONFIRM);
        assertEquals(10, c.screenState);
        Game.press(CONFIRM);
        assertEquals(50, c.screenState);
        // The fresh zoo starts with 300 funds and a rating of 15. Animals 1, 5 and 20 are at
        // status 5, which later tests treat as ready to exhibit.
        assertEquals(300, c.funds);
        assertEquals(15, c.rating);
        for (int animal = 0; animal < 28; animal++) {
            assertEquals(animal == 1 || animal == 5 || animal == 20 ? 5 : 0, c.animalStatus[animal]);
        }
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                assertEquals(c.initialMap[row][col], c.mapGrid[row][col]);
            }
        }
        assertEquals(0, c.animalSlots[3][0]);
        assertArrayEquals(new short[5], c.adsRunning);
    }

    @Test
    public void job04MonthStartTypesTheOpeningMessageThenOpensThePanel() throws Exception {
        ZooCanvas c = Game.newGame();
        Game.press(CONFIRM);
        // The message is typed one character per tick. The first tick shows one character and the
        // second shows two.
        c.update();
        assertEquals("园", Game.text());
        c.update();
        assertEquals("园长", Game.text());
        assertEquals("园长、我们的目标是五年之内把动物乐园变成五星级。", Game.dialog());
        Game.press(CONFIRM);
        Game.until(101);
    }

    @Test
    public void job05CommandPanelScrollsWrapsAndHelpsTheHighlightedCommand() throws Exception {
        ZooCanvas c = Game.panel();
        // The panel paints the help line of the highlighted command in white (ffffff).
        assertTrue(Game.paint().contains("将动物展出@ffffff"));
        Game.press(UP);
        // Eight commands show four at a time. UP from the top wraps to the last page (offset 4,
        // row 3), which is command 7.
        assertEquals(4, c.scrollOffset);
        assertEquals(3, c.menuIndex);
        assertTrue(Game.paint().contains("进入下一个界面@ffffff"));
        Game.press(DOWN);
        assertEquals(0, c.scrollOffset + c.menuIndex);
        Game.press(DOWN, DOWN, DOWN, DOWN);
        // Four DOWN presses from the top scroll by one row, so row 3 at offset 1 is command 4.
        assertEquals(1, c.scrollOffset);
        assertTrue(Game.paint().contains("做宣传活动@ffffff"));
    }

    @Test
    public void job06ExhibitPlacesAndPaysOnAnEmptyPlotOnly() throws Exception {
        ZooCanvas c = Game.panel();
        // At 40 funds the giraffe is drawn grey (808080), and confirming it leaves the list
        // unchanged, so it is unaffordable.
        c.funds = 40;
        Game.command(0);
        Game.until(111);
        Game.press(DOWN, DOWN);
        assertTrue(Game.paint().contains("长颈鹿@808080"));
        Game.press(CONFIRM);
        assertEquals(111, c.screenState);
        c.funds = 300;
        Game.press(CONFIRM);
        Game.until(121);
        c.gridX = 0;
        c.gridY = 0;
        Game.press(CONFIRM);
        assertEquals(121, c.screenState);
        Game.press(UP);
        // The 7×7 grid wraps: UP from row 0 gives row 6.
        assertEquals(6, c.gridY);
        Game.press(DOWN, LEFT);
        assertEquals(6, c.gridX);
        // Trace: DOWN takes gridY from 6 to 0, LEFT takes gridX from 0 to 6, and four RIGHT
        // presses take it 6→0→1→2→3. The cursor ends on plot (3,0), which is empty.
        Game.press(RIGHT, RIGHT, RIGHT, RIGHT, CONFIRM);
        c.update();
        assertEquals(1, c.mapGrid[0][3]);
        assertEquals(20, c.animalSlots[1][0]);
        // Placing the exhibit in plot 1 holds animal 20 and costs 50 (300→250).
        assertEquals(250, c.funds);
        Game.until(121);
        // Confirming on plot (0,0), which is occupied, stays on 121. Confirming on the new exhibit
        // opens 123, and backing out from there does not refund.
        Game.press(CONFIRM);
        Game.until(123);
        Game.press(BACK);
        Game.until(121);
        Game.press(BACK);
        assertEquals(110, c.screenState);
        assertEquals(250, c.funds);
    }

    @Test
    public void job07ImportBuysOnceAndStartsTheCountdown() throws Exception {
        ZooCanvas c = Game.panel();
        Game.command(1);
        Game.until(131);
        assertEquals(4, c.candidateCount);
        assertEquals(9, c.candidates[0]);
        Game.press(CONFIRM);
        // The import costs 20 (300→280) and sets animal 9's status to 2, which starts its
        // countdown.
        assertEquals(280, c.funds);
        assertEquals(2, c.animalStatus[9]);
        assertEquals("已经从别的地方引进新动物。吸引更多人来参观。", Game.dialog());
        Game.press(CONFIRM);
        Game.until(101);
        Game.command(1);
        Game.until(131);
        assertEquals(9, c.candidates[0]);
        // Animal 9 is still listed first, but buying it again is refused: the screen stays on 131
        // and no funds are taken.
        Game.press(CONFIRM);
        assertEquals(131, c.screenState);
        assertEquals(280, c.funds);
        Game.press(BACK);
        Game.until(101);
        // With every animal at status 5, nothing can be imported, and the command only shows the
        // refusal message.
        Arrays.fill(c.animalStatus, (byte) 5);
        Game.command(1);
        c.update();
        assertEquals("现在还不能引进新的动物。", Game.dialog());
    }

    @Test
    public void job08StaffWrapsAndShowsTheMonthlyCost() throws Exception {
        ZooCanvas c = Game.panel();
        Game.command(2);
        c.update();
        assertEquals("饲养员是0人。需要几个饲养员?", Game.dialog());
        assertEquals(142, c.screenState);
        Game.press(UP);
        // The keeper count wraps over 0..5: UP from 0 gives 5, then DOWN three times gives 0, 1,
        // 2.
        assertEquals(5, c.keeperCount);
        Game.press(DOWN, DOWN, DOWN, CONFIRM);
        assertEquals(2, c.keeperCount);
        // Two keepers cost 20 a month, which is 10 each.
        assertEquals("饲养员定为2人。每个月的支出是20元。", Game.dialog());
    }

    @Test
    public void job09TicketPriceWrapsAndIsConfirmed() throws Exception {
        ZooCanvas c = Game.panel();
        Game.command(3);
        c.update();
        assertEquals("现在的门票是1元。设为多少?", Game.dialog());
        Game.press(UP);
        // The ticket price wraps over 1..9: UP from 1 gives 9, then DOWN three times gives 1, 2,
        // 3.
        assertEquals(9, c.ticketPrice);
        Game.press(DOWN, DOWN, DOWN, CONFIRM);
        assertEquals(3, c.ticketPrice);
        assertEquals("门票设为3元。", Game.dialog());
    }

    @Test
    public void job10AdvertisingStartsAnAdThatIsNotRunning() throws Exception {
        ZooCanvas c = Game.panel();
        // Ad 0 is marked as still running for two months, so it is drawn grey and confirming it
        // stays on 162.
        c.adsRunning[0] = 2;
        Game.command(4);
        c.update();
        assertEquals("进行什么样的宣传活动？", Game.dialog());
        assertTrue(Game.paint().contains("海报@808080"));
        Game.press(CONFIRM);
        assertEquals(162, c.screenState);
        Game.press(DOWN, CONFIRM);
        assertEquals("「传单」需要进行几个月？", Game.dialog());
        Game.press(UP, UP);
        assertEquals(9, c.menuIndex);
        Game.press(CONFIRM);
        // The month count chosen for the ad is written straight into its adsRunning entry.
        assertEquals(9, c.adsRunning[1]);
        assertEquals("把「传单」进行9个月。进行传单 可以吸引游客。", Game.dialog());
    }

    @Test
    public void job11PreviewShowsTheExhibitUnderTheCursor() throws Exception {
        ZooCanvas c = Game.panel();
        c.mapGrid[0][3] = 1;
        c.animalSlots[1][0] = 20;
        Game.command(5);
        Game.until(171);
        // The cursor starts at (4,0), beside the exhibit, so nothing is named. LEFT moves it onto
        // plot (3,0), and the giraffe's name is painted white.
        c.gridX = 4;
        c.gridY = 0;
        assertFalse(Game.paint().contains("长颈鹿@ffffff"));
        Game.press(LEFT);
        assertTrue(Game.paint().contains("长颈鹿@ffffff"));
        Game.press(UP);
        assertEquals(6, c.gridY);
        Game.press(BACK);
        Game.until(101);
    }

    @Test
    public void job12MainMenuOnThePanelSavesAndContinueResumes() throws Exception {
        ZooCanvas c = Game.panel();
        c.funds = 123;
        Game.command(6);
        // Painting is needed before the screen reads 2.
        Game.paint();
        assertEquals(2, c.screenState);
        // Saving from the panel writes 1 at byte 1 of the record.
        assertEquals(1, Game.record()[1]);
        c.funds = 0;
        // Funds are cleared first, so the 123 that comes back must be the saved value; menu item 1
        // resumes the saved game.
        Game.press(DOWN, CONFIRM);
        assertEquals(123, c.funds);
        assertEquals("园长、回来了!更加努力吧!", Game.dialog());
        Game.press(CONFIRM);
        Game.until(101);
    }

    @Test
    public void job13TheDayBringsVisitorsPastTheExhibits() throws Exception {
        ZooCanvas c = Game.panel();
        c.mapGrid[0][3] = 1;
        c.animalSlots[1][0] = 20;
        // Fixing the random source makes the day's visitors the same on every run.
        Game.fixRandom(0);
        Game.command(7);
        Game.until(191);
        Game.press(CONFIRM);
        assertEquals("我们去动物乐园看看,希望有很多的客人来游玩。", Game.dialog());
        Game.press(CONFIRM);
        Game.until(490);
        Game.press(CONFIRM);
        Game.until(501);
        for (int tick = 0; tick < 40; tick++) {
            c.update();
        }
        // After 40 ticks of the day, at least one slot holds a visitor (state 0 or more).
        assertTrue(c.slotState[0] >= 0);
        Game.press(CONFIRM);
        Game.until(511);
        Game.press(BACK);
        // BACK from the pause screen (511) returns to the running day (501).
        assertEquals(501, c.screenState);
        Game.until(580);
        assertTrue(c.visitorsToday > 0);
        // Visitors passing plot 1 raise its second value above zero.
        assertTrue(c.animalSlots[1][1] > 0);
    }

    @Test
    public void job14KeepersLowerValuesAndFullExhibitsRetire() throws Exception {
        ZooCanvas c = Game.panel();
        c.keeperCount = 1;
        c.mapGrid[0][3] = 1;
        c.animalSlots[1][0] = 20;
        c.animalSlots[1][1] = 50;
        c.mapGrid[2][3] = 2;
        c.animalSlots[2][0] = 5;
        c.animalSlots[2][1] = 100;
        // Every slot is emptied first, so no visitor is left from an earlier run.
        Arrays.fill(c.slotState, (short) -1);
        c.screenState = 580;
        Game.until(582);
        assertEquals(0, c.animalSlots[1][2]);
        Game.until(591);
        assertTrue(c.animalSlots[1][1] < 50);
        // Plot 2 starts full (value 100) with animal 5. By 591 the keeper has lowered plot 1's
        // value, while plot 2's animal has become 40.
        assertEquals(40, c.animalSlots[2][0]);
        Game.until(592);
        // By 592 the full plot 2 has been cleared from both the map and its slot, while plot 1
        // stays.
        assertEquals(0, c.mapGrid[2][3]);
        assertEquals(0, c.animalSlots[2][0]);
        assertEquals(1, c.mapGrid[0][3]);
        Game.press(CONFIRM);
        assertEquals(690, c.screenState);
        assertEquals(4, c.mode);
    }

    @Test
    public void job15MonthlyReportShowsIncomeExpensesAndVerdict() throws Exception {
        ZooCanvas c = Game.panel();
        // Income is 20 visitors × 3 = 60. Expenses are 25: the two keepers' 20 plus 5 for ad 0.
        // Profit is 60 − 25 = 35, so funds go from 100 to 135.
        c.visitorsToday = 20;
        c.ticketPrice = 3;
        c.keeperCount = 2;
        c.adsRunning[0] = 1;
        c.funds = 100;
        c.screenState = 690;
        Game.press(CONFIRM);
        c.update();
        assertEquals("报告这个月的结果。", Game.dialog());
        Game.press(CONFIRM);
        c.update();
        assertEquals("这个月的游客是20人。收入是60元。", Game.dialog());
        Game.press(CONFIRM);
        c.update();
        assertEquals("经费等的支出是25元。利益是35元。", Game.dialog());
        Game.press(CONFIRM);
        Game.until(711);
        assertEquals("恩！干的很好我们需要再接再厉！", Game.dialog());
        assertEquals(135, c.funds);
        Game.press(CONFIRM);
        Game.until(50);
    }

    @Test
    public void job16MonthAdvancesAndBothEndingsLeadBack() throws Exception {
        ZooCanvas c = Game.panel();
        c.gameMonth = 4;
        c.adsRunning[1] = 2;
        c.adsRunning[4] = 1;
        c.animalStatus[9] = 3;
        // Screen 750 advances the month. Each running ad loses a month, and animal 9's countdown
        // moves from 3 toward 5.
        c.screenState = 750;
        c.update();
        assertEquals(50, c.screenState);
        assertEquals(5, c.gameMonth);
        assertEquals(1, c.adsRunning[1]);
        assertEquals(0, c.adsRunning[4]);
        assertEquals(4, c.animalStatus[9]);

        // Month 59 leads into the end-of-term message, and through(10) carries the game back to
        // screen 10 with mode -1.
        c.gameMonth = 59;
        c.screenState = 750;
        c.update();
        assertEquals("园长，和父亲约定5年时间已经过了。", Game.dialog());
        Game.through(10);
        assertEquals(-1, c.mode);

        c.gameMonth = 1;
        // At star level 5 the month start leads to screen 771 and the winning message, which also
        // ends at screen 10 with mode -1.
        c.starLevel = 5;
        c.screenState = 50;
        Game.press(CONFIRM);
        Game.through(771);
        c.update();
        assertEquals("园长、成了谁都能佩服的美好的动物乐园。", Game.dialog());
        Game.through(10);
        assertEquals(-1, c.mode);
    }

    @Test
    public void job17SettingsChangeAndSaveTheSpeed() throws Exception {
        ZooCanvas c = Game.menu();
        c.speedLevel = 0;
        Game.press(DOWN, DOWN, CONFIRM);
        assertEquals(117, c.screenState);
        Game.press(LEFT);
        // Speed does not wrap: LEFT at 0 stays at 0, and three RIGHT presses stop at 2.
        assertEquals(0, c.speedLevel);
        Game.press(RIGHT, RIGHT, RIGHT);
        assertEquals(2, c.speedLevel);
        // The chosen speed is drawn between arrows in fbdc30.
        assertTrue(Game.paint().contains("< 快  @fbdc30"));
        Game.press(CONFIRM);
        assertEquals(2, c.screenState);
        assertEquals(2, c.menuIndex);
        // Confirming saves the speed at byte 191 and returns to the menu with settings still
        // highlighted.
        assertEquals(2, Game.record()[191]);
        // CONFIRM reopens settings, LEFT lowers the speed, and BACK leaves without saving, so byte
        // 191 stays 2.
        Game.press(CONFIRM, LEFT, BACK);
        assertEquals(2, c.screenState);
        assertEquals(2, Game.record()[191]);
    }

    @Test
    public void job18HelpScrollsWithinItsLinesAndAboutShowsTheCredits() throws Exception {
        ZooCanvas c = Game.menu();
        Game.press(DOWN, DOWN, DOWN, CONFIRM);
        assertEquals(119, c.screenState);
        Game.press(UP);
        // UP at the top of help does not wrap.
        assertEquals(0, c.helpScroll);
        for (int i = 0; i < ZooCanvas.helpLines.length; i++) {
            Game.press(DOWN);
        }
        // DOWN stops once the last six lines are on screen.
        assertEquals(ZooCanvas.helpLines.length - 6, c.helpScroll);
        Game.press(BACK);
        assertEquals(2, c.screenState);
        Game.press(DOWN, CONFIRM);
        assertEquals(116, c.screenState);
        assertTrue(Game.paint().contains("service@publisher.example@fbdc30"));
        Game.press(BACK);
        assertEquals(2, c.screenState);
    }

    @Test
    public void job19QuitEndsTheMidlet() throws Exception {
        Game.menu();
        GameMIDlet midlet = GameMIDlet.instance;
        // UP from item 0 wraps to item 5, quit. It clears the MIDlet's static instance, and the
        // host drops its context.
        Game.press(UP, CONFIRM);
        assertNull(GameMIDlet.instance);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void job20PauseAndResumeRedrawTheWholeScreen() throws Exception {
        ZooCanvas c = Game.panel();
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMIDlet.instance);
        Game.paint();
        // Pausing marks the whole screen for repaint. The next paint after resuming draws the
        // panel again and clears the mark.
        host.pauseApp();
        assertTrue(c.needsFullRedraw);
        host.startApp();
        assertTrue(Game.paint().contains("展出@ffffff"));
        assertFalse(c.needsFullRedraw);
    }
}
