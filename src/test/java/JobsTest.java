/*
 * Drives the game end to end through Phone: each test starts from the menu, a new game or a fresh
 * restart, presses keys with realistic hold times, and polls static screen and actor state with
 * waitFor until the expected screen number appears. The tests run in name order, so j01 restarts
 * the phone and later tests reuse the running game and its in-memory record stores, while j13, j14
 * and j15 restart to get fresh ones. Changes to play state go through Phone.betweenFrames, which
 * parks the loop on screen 100, applies the change and puts the screen back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/* One test a job of ../shared/jobs.md, each through GameMIDlet as the host starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
    /* the save slot: the game's other record store */
    static String save()
    {
        // The game keeps two stores, the records table and the save slot, so the index that is not
        // the table's name is the save; with names [table, save], names[0] matches and index 1 is
        // returned.
        String[] names = RecordStore.listRecordStores();
        return names[names[0].equals(Phone.game.recordsScreen.storeName) ? 1 : 0];
    }

    @Test
    public void j01StartShowsTwoLogosThenTheDemoNoticeWithTheCode() throws Exception
    {
        // Restarting makes the logos play from the start; each waitFor polls every 10 ms for up to
        // 10 s, so each screen must still be showing when it is polled.
        Phone.restart();
        Phone.waitFor("the first logo", () -> GameCanvas.screenState == 13);
        Phone.waitFor("the second logo", () -> GameCanvas.screenState == 14);
        Phone.waitFor("the demo notice", () -> GameCanvas.screenState == 34);
        // These match the code resource Packer writes: the text, a space, then the number.
        assertEquals("sms://4460", Texts.smsAddress);
        assertEquals("КОД123", Texts.smsCode);
        assertTrue(Texts.demoMessages[0].contains("СМС с кодом КОД123 на номер 4460"));
    }

    @Test
    public void j02BuyBySmsSendsTheTextToTheNumberAndShowsTheResult() throws Exception
    {
        Phone.menu();
        // Setting the screen to 34 brings the notice back without replaying the logos, and
        // clearing the output first means the contains check sees only this send.
        GameCanvas.screenState = 34;
        Phone.clearOutput();
        // Star sends the SMS; 32 is the sent screen, and what the send prints reaches output
        // through the System.out redirect Phone installs.
        Phone.press(Canvas.KEY_STAR);
        Phone.waitFor("Отправлено", () -> GameCanvas.screenState == 32);
        assertTrue(Phone.output().contains("SMS to 4460: КОД123"));
        Phone.press(Canvas.KEY_NUM0);
        Phone.waitFor("the menu", () -> GameCanvas.screenState == 3);

        String address = Texts.smsAddress;
        // An address with no number makes the send fail (screen 33); the finally puts the real
        // address back so later tests still send to 4460.
        Texts.smsAddress = "sms://";
        try
        {
            GameCanvas.screenState = 34;
            Phone.press(Canvas.KEY_STAR);
            Phone.waitFor("Не удалось", () -> GameCanvas.screenState == 33);
        }
        finally
        {
            Texts.smsAddress = address;
        }
        Phone.press(Canvas.KEY_NUM0);
        Phone.waitFor("the menu", () -> GameCanvas.screenState == 3);
    }

    @Test
    public void j03PoundSkipsTheNoticeToTheMenu() throws Exception
    {
        Phone.menu();
        GameCanvas.screenState = 34;
        // Pound leaves the notice straight for the menu, with no send.
        Phone.press(Canvas.KEY_POUND);
        Phone.waitFor("the menu", () -> GameCanvas.screenState == 3);
    }

    @Test
    public void j04MenuItemsCycleWithAClickOnEachMove() throws Exception
    {
        GameCanvas game = Phone.menu();
        // Seven moves alternate the DOWN action and key 8, both of which advance; after i moves
        // the index is i % 7, so the seventh move wraps from 6 to 0.
        for(int i = 1; i <= 7; i++)
        {
            Phone.clearOutput();
            if(i % 2 == 1) Phone.pressAction(Canvas.DOWN);
            else Phone.press(Canvas.KEY_NUM8);
            assertEquals(i % 7, game.menuIndex);
            // Output is cleared before each move, so each wait sees only that move's click.
            Phone.waitFor("a click", () -> Phone.output().contains("note "));
        }
        // From 0, UP wraps to 6, and key 2 also moves up, to 5.
        Phone.pressAction(Canvas.UP);
        assertEquals(6, game.menuIndex);
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(5, game.menuIndex);
    }

    @Test
    public void j05SoundItemStopsAndResumesTheClicks() throws Exception
    {
        GameCanvas game = Phone.menu();
        // Two moves down reach item 2, the sound switch, which key 5 toggles.
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.DOWN);
        Phone.press(Canvas.KEY_NUM5);
        assertFalse("Звук выкл.", game.soundOn);
        // The pause lets a click already playing finish printing before the clear, so the check
        // below sees only the two moves made with sound off.
        Thread.sleep(600);
        Phone.clearOutput();
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.UP);
        Thread.sleep(400);
        assertFalse(Phone.output().contains("note "));

        // Toggling again brings the clicks back on the next move.
        Phone.press(Canvas.KEY_NUM5);
        assertTrue("Звук вкл.", game.soundOn);
        Phone.pressAction(Canvas.DOWN);
        Phone.waitFor("a click", () -> Phone.output().contains("note "));
    }

    /* item: 3 the rules, 5 the credits */
    private void panelScrollsAndCloses(int item) throws Exception
    {
        GameCanvas game = Phone.menu();
        while(game.menuIndex != item) Phone.pressAction(Canvas.DOWN);
        // Opening a panel sets subState to the item's own number.
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(item, game.subState);
        int top = game.menuScroll;
        // hold takes a key code, so DOWN is mapped first; holding it for 400 ms must scroll the
        // panel further down.
        Phone.hold(game.getKeyCode(Canvas.DOWN), 400);
        assertTrue(game.menuScroll > top);
        int down = game.menuScroll;
        Phone.hold(Canvas.KEY_NUM2, 200);
        assertTrue(game.menuScroll < down);
        // Key 5 closes the panel and stays on the menu screen.
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(0, game.subState);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void j06RulesPanelScrollsAndCloses() throws Exception
    {
        panelScrollsAndCloses(3);
    }

    @Test
    public void j07AuthorsPanelScrollsAndCloses() throws Exception
    {
        panelScrollsAndCloses(5);
    }

    @Test
    public void j08NewGameLoadsLevelOneWithOneRunnerAndTheTune() throws Exception
    {
        GameCanvas game = Phone.menu();
        Phone.clearOutput();
        // Pressing by hand, rather than through press, lets the test start watching the loading
        // screen without the 270 ms of hold and pause first.
        game.keyPressed(Canvas.KEY_NUM5);
        Phone.waitFor("the loading screen", () -> GameCanvas.screenState == 15);
        game.keyReleased(Canvas.KEY_NUM5);
        int progress = 0;
        // loadProgress can only be read while screen 15 lasts, so it is polled every millisecond
        // and the highest value kept.
        while(GameCanvas.screenState == 15)
        {
            progress = Math.max(progress, game.loadProgress);
            Thread.sleep(1);
        }
        assertTrue(progress > 0);
        assertEquals(2, GameCanvas.screenState);
        assertTrue("the level banner", game.stateTicks < 32);
        assertEquals(0, GameCanvas.levelIndex);
        // Level 1 has one runner in slot 2; slots 0 and 1 hold the others, and slot 1 comes in on
        // level 2.
        assertFalse(GameCanvas.actors[0].active);
        assertFalse(GameCanvas.actors[1].active);
        assertTrue(GameCanvas.actors[2].active);
        Phone.waitFor("the game tune", () -> Phone.output().contains("note 60"));
        // A new game writes zeros to the save slot: record 1 holds the level index and record 2
        // the score.
        assertEquals(0, HighScores.readScore(save(), 1));
        assertEquals(0, HighScores.readScore(save(), 2));
    }

    /* the world scrolled past the level's end with all its obstacles come */
    static void finishLevel(final GameCanvas game, final int score) throws Exception
    {
        Phone.betweenFrames(() -> {
            // Spawn indices of -1 stop any more obstacles and flyers, and the set score is what
            // the save must then show.
            game.enemySpawnIndex = -1;
            game.flyerSpawnIndex = -1;
            GameCanvas.scrollDistance = 405500;
            game.score = score;
        });
    }

    @Test
    public void j09PlayBringsTheLevelsObstaclesJumpsAndTheNextLevel() throws Exception
    {
        final GameCanvas game = Phone.newGame();
        Phone.waitFor("the first obstacle", () -> GameCanvas.actors[3].active);
        // Type 0 matches the first record Packer writes for level 1: 300 px, type 0.
        assertEquals(0, GameCanvas.actors[3].type);
        Phone.press(Canvas.KEY_NUM6);
        assertEquals("the right lane's runner jumps", 1, GameCanvas.actors[2].state);

        final Obstacle flyer = (Obstacle) GameCanvas.actors[4];
        // The swapped Random always returns 5 from nextInt, fixing the flyer's variant; the flyer
        // is then deactivated and the real Random restored before the loop runs again.
        Phone.betweenFrames(() -> {
            Random random = GameCanvas.random;
            GameCanvas.random = new Random() {
                public int nextInt()
                {
                    return 5;
                }
            };
            flyer.start(3);
            flyer.start(5);
            flyer.active = false;
            GameCanvas.random = random;
        });
        // y counts hundredths of a pixel here, so 4400 is 44 px.
        assertEquals("a flyer of variant 5 starts 44 px up", 4400, flyer.y);

        // Finishing with 40 points saves level index 1 and score 40, and level 2 brings the runner
        // in slot 1.
        finishLevel(game, 40);
        Phone.waitFor("level 2", () -> GameCanvas.levelIndex == 1);
        assertEquals(2, GameCanvas.screenState);
        assertTrue("a second runner", GameCanvas.actors[1].active);
        assertFalse(GameCanvas.actors[0].active);
        assertEquals(1, HighScores.readScore(save(), 1));
        assertEquals(40, HighScores.readScore(save(), 2));
    }

    @Test
    public void j10PauseStopsTheTuneAndGoesBackOrOut() throws Exception
    {
        GameCanvas game = Phone.newGame();
        Phone.press(Canvas.KEY_STAR);
        assertEquals(5, GameCanvas.screenState);
        // The first pause lets the last note print; the following 1200 ms must show none.
        Thread.sleep(200);
        Phone.clearOutput();
        Thread.sleep(1200);
        assertFalse("the tune stops", Phone.output().contains("note "));

        while(game.pauseIndex != 0) Phone.pressAction(Canvas.UP);
        Phone.pressAction(Canvas.FIRE);
        assertEquals(2, GameCanvas.screenState);
        // Item 0 resumes, and the tune restarts from 60, the first note Packer writes into the
        // tune.
        Phone.waitFor("the tune again", () -> Phone.output().contains("note 60"));

        // Pound also pauses; the second item leads out to the menu.
        Phone.press(Canvas.KEY_POUND);
        assertEquals(5, GameCanvas.screenState);
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitFor("the menu", () -> GameCanvas.screenState == 3);
    }

    static void loseAllHealth(final GameCanvas game, final int score) throws Exception
    {
        Phone.betweenFrames(() -> {
            game.score = score;
            // A health change of -100 drains all health, after which the runners fall (state 3)
            // and the replay question comes up (screen 8).
            game.healthDelta = -100;
        });
        Phone.waitFor("the runners fall", () -> GameCanvas.actors[2].state == 3);
        Phone.waitFor("Переиграть?", () -> GameCanvas.screenState == 8);
    }

    @Test
    public void j11GameOverReplaysFromTheSaveOrLeaves() throws Exception
    {
        GameCanvas game = Phone.newGame();
        loseAllHealth(game, 30);
        while(game.confirmIndex != 0) Phone.pressAction(Canvas.LEFT);
        Phone.pressAction(Canvas.FIRE);
        assertEquals(2, GameCanvas.screenState);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals("the saved score", 0, game.score);
        assertEquals(100, game.healthPercent);

        loseAllHealth(game, 30);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.FIRE);
        // Leaving goes to name entry (17) or the records (16), depending on whether the table left
        // by earlier tests takes 30.
        assertTrue(GameCanvas.screenState == 17 || GameCanvas.screenState == 16);
    }

    @Test
    public void j12SecondLevelsEndShowsTheDemoEnd() throws Exception
    {
        GameCanvas game = Phone.newGame();
        // Finishing the second level ends the demo on screen 18, and 0 leaves it for name entry or
        // the records as above.
        finishLevel(game, 0);
        Phone.waitFor("level 2", () -> GameCanvas.levelIndex == 1);
        finishLevel(game, 0);
        Phone.waitFor("Демо версия", () -> GameCanvas.screenState == 18);
        Phone.press(Canvas.KEY_NUM0);
        assertTrue(GameCanvas.screenState == 17 || GameCanvas.screenState == 16);
    }

    /* the leftmost white pixel of a row of the records table, or -1 */
    static int rowStart(int row)
    {
        // Rows start at y 38 and are 18 px apart; the first pure white pixel from the left is
        // where the centred text begins.
        for(int x = 0; x < 128; x++) if(Phone.pixel(x, 18 * row + 38) == 0xFFFFFF) return x;
        return -1;
    }

    static String[] records() throws Exception
    {
        RecordStore store = Phone.game.recordsScreen.store;
        String[] entries = new String[store.getNumRecords()];
        for(int i = 0; i < entries.length; i++)
        {
            // Record IDs start at 1; each record is an int score followed by a UTF name.
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
            entries[i] = data.readInt() + " " + data.readUTF();
        }
        return entries;
    }

    @Test
    public void j13NameEntryTypesErasesAndSavesTheScore() throws Exception
    {
        Phone.restart();
        GameCanvas game = Phone.newGame();
        loseAllHealth(game, 150);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.FIRE);
        // 150 beats the fresh table, so the name entry screen opens.
        assertEquals(17, GameCanvas.screenState);

        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM2);
        // Two taps of 2 cycle to Б; waiting past the letter timeout lets key 3 start Д, key 0 adds
        // a space and star erases it.
        Thread.sleep(1100);
        Phone.press(Canvas.KEY_NUM3);
        Phone.press(Canvas.KEY_NUM0);
        Phone.press(Canvas.KEY_STAR);
        assertEquals("БД", GameCanvas.inputTracker.getText());
        // A zero-length hold presses and releases before the next frame, yet the letter still goes
        // in.
        Phone.hold(Canvas.KEY_NUM4, 0);
        Thread.sleep(80);
        assertEquals("a tap released before the next frame", "БДИ", GameCanvas.inputTracker.getText());
        // Pound saves the name and shows the records.
        Phone.press(Canvas.KEY_POUND);
        assertEquals(16, GameCanvas.screenState);
        assertEquals("150 БДИ", records()[0]);
    }

    @Test
    public void j14RecordsOfANewPhoneShowTheDefaultEntryThenAName() throws Exception
    {
        Phone.restart();
        GameCanvas game = Phone.menu();
        while(game.menuIndex != 4) Phone.pressAction(Canvas.DOWN);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(16, GameCanvas.screenState);
        Thread.sleep(150);
        // A new phone's table holds one stored entry, 100 points for "Игрок ".
        assertEquals("100 Игрок ", records()[0]);
        // The row reads "Игрок  - 100", 12 characters of advance 7, centred on 64: 64 - 12 * 7 / 2
        // = 22.
        assertEquals("Игрок  - 100 is drawn", 64 - 12 * 7 / 2, rowStart(0));
        assertEquals(-1, rowStart(1));
        Phone.press(Canvas.KEY_NUM0);
        assertEquals(3, GameCanvas.screenState);

        loseAllHealth(Phone.newGame(), 150);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.FIRE);
        Phone.press(Canvas.KEY_NUM2);
        // Key 2 adds А and pound saves at once, whatever name the entry already held.
        Phone.press(Canvas.KEY_POUND);
        Thread.sleep(150);
        String name = GameCanvas.inputTracker.getText();
        assertTrue(name.endsWith("А"));
        // The new, higher entry comes first and the default moves to row 1; a name of just "А"
        // gives "А - 150", 7 characters, starting at 64 - 49 / 2 = 40.
        assertEquals("the new entry first", 64 - (name + " - 150").length() * 7 / 2, rowStart(0));
        assertEquals(64 - 12 * 7 / 2, rowStart(1));
        Phone.press(Canvas.KEY_NUM0);
        Phone.waitFor("the menu", () -> GameCanvas.screenState == 3);
    }

    @Test
    public void j15ContinueLoadsTheSavedLevelAndScore() throws Exception
    {
        Phone.restart();
        GameCanvas game = Phone.menu();
        Phone.pressAction(Canvas.DOWN);
        Phone.press(Canvas.KEY_NUM5);
        Thread.sleep(200);
        // Item 1 continues the save; with no save the menu stays.
        assertEquals("no save: nothing happens", 3, GameCanvas.screenState);

        // saveScore takes the value, the store and the record: level index 1 in record 1, score 60
        // in record 2, so continuing loads level 2 with its second runner.
        HighScores.saveScore(1, save(), 1);
        HighScores.saveScore(60, save(), 2);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("the saved level", () -> GameCanvas.screenState == 2);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(60, game.score);
        assertTrue(GameCanvas.actors[1].active);
        assertFalse(GameCanvas.actors[0].active);
    }

    @Test
    public void j16ExitEndsTheLoopStopsTheSoundAndDestroysTheMIDlet() throws Exception
    {
        GameCanvas game = Phone.newGame();
        GameMIDlet midlet = Phone.midlet;
        Phone.waitFor("the game tune", () -> Phone.output().contains("note 60"));
        // Destroying through the MIDlet bridge, as the host does, must end the game thread within
        // 2 s and leave 1.2 s with no notes.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        game.gameThread.join(2000);
        assertFalse(game.gameThread.isAlive());
        Phone.clearOutput();
        Thread.sleep(1200);
        assertFalse("the sound stops", Phone.output().contains("note "));

        game = Phone.menu();
        midlet = Phone.midlet;
        // UP from item 0 wraps to the last item, the exit; after 5 the thread ends and a different
        // MIDlet, or none, is current.
        Phone.pressAction(Canvas.UP);
        Phone.press(Canvas.KEY_NUM5);
        game.gameThread.join(2000);
        assertFalse(game.gameThread.isAlive());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
