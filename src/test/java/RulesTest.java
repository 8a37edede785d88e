/*
 * Checks the rules the job tests rely on: TextEntry driven with explicit tick times, the
 * HighScores table and save slot on the running game's store, BitmapFont reading a hand-built
 * table and wrapping text on an offscreen image, and the play loop's collisions. Collision tests
 * go through meet, which between frames clears the field and lines an actor up with the right
 * lane's runner. Tests that draw stop the game first, since the font state is static and shared
 * with the game's painting.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/* The rules the jobs rest on. */
public class RulesTest
{
    /**
     * The time is passed in, so the letter timeout is driven without sleeping: a press, a tick at
     * that time, then a release.
     */
    static void type(TextEntry entry, int key, long time)
    {
        entry.keyPressed(key);
        entry.tick(time);
        entry.keyReleased(key);
    }

    @Test
    public void textEntryCyclesItsKeyCommitsErasesAndKeepsItsLength()
    {
        TextEntry entry = new TextEntry(3, 1000, false);
        entry.enabled = true;
        String seen = "";
        // Six taps of 2, 10 ms apart, cycle through the key's letters; seen collects the text
        // after each, showing the cycle wrap back to А on the sixth tap.
        for(int i = 0; i < 6; i++)
        {
            type(entry, Canvas.KEY_NUM2, i * 10);
            seen = seen + entry.getText();
        }
        assertEquals("АБВГ2А", seen);
        // A tick far past the last tap commits the letter, so the next 2 starts a new one.
        entry.tick(2000);
        type(entry, Canvas.KEY_NUM2, 2000);
        assertEquals("after the timeout the same key starts a new letter", "АА", entry.getText());
        type(entry, Canvas.KEY_NUM3, 2010);
        assertEquals("ААД", entry.getText());
        type(entry, Canvas.KEY_NUM4, 2020);
        assertEquals("at the length another key replaces the last letter", "ААЙ", entry.getText());
        // Star erases one letter each time, once the pending letter has been committed.
        entry.tick(4000);
        type(entry, Canvas.KEY_STAR, 4000);
        assertEquals("АА", entry.getText());
        type(entry, Canvas.KEY_STAR, 4010);
        assertEquals("А", entry.getText());
        // Key 0 adds a space, and pound leaves the text as it is.
        type(entry, Canvas.KEY_NUM0, 4020);
        type(entry, Canvas.KEY_POUND, 4030);
        assertEquals("А ", entry.getText());

        // While disabled, keys change nothing.
        entry.enabled = false;
        type(entry, Canvas.KEY_NUM5, 4040);
        assertEquals("А ", entry.getText());
    }

    static int[] scores() throws Exception
    {
        // The enumeration's order is not fixed, so the scores are sorted before comparing.
        RecordEnumeration records = Phone.game.recordsScreen.store.enumerateRecords(null, null, false);
        int[] scores = new int[records.numRecords()];
        for(int i = 0; i < scores.length; i++)
            scores[i] = new DataInputStream(new ByteArrayInputStream(records.nextRecord())).readInt();
        Arrays.sort(scores);
        return scores;
    }

    @Test
    public void highScoresDrawTheSeedAtOnceKeepFiveReplacingTheLowestAndTheSaveSlotKeepsTwoValues() throws Exception
    {
        HighScores table = Phone.restart().recordsScreen;
        // the game paints with the same static font: it is stopped to draw the table here
        Phone.stop();
        Image page = blackPage();
        BitmapFont.setFont(0);
        table.drawScores(page.getGraphics());
        // The default entry is drawn on row 0 (y 38) on the very first drawing, and row 1, 18 px
        // lower, stays empty.
        assertTrue("the default entry on the first drawing", white(page, 25, 38));
        assertFalse(white(page, 25, 56));

        int[] entries = {50, 10, 40, 30};
        for(int i = 0; i < entries.length; i++)
        {
            // Below five entries any score, even 0, qualifies; after four saves the table holds
            // 10, 30, 40, 50 and 100, so 15 beats the lowest while a tie at 10 does not.
            assertTrue(table.isHighScore(0));
            table.saveEntry(HighScores.encodeEntry(entries[i], "N"));
        }
        assertTrue(table.isHighScore(15));
        assertFalse(table.isHighScore(10));
        // Saving 60 into a full table replaces the lowest, 10.
        table.saveEntry(HighScores.encodeEntry(60, "N"));
        assertArrayEquals(new int[] {30, 40, 50, 60, 100}, scores());

        // A missing slot reads -1; saving record 1 again keeps the last value, and record 2 is
        // kept apart.
        assertEquals(-1, HighScores.readScore("slot", 1));
        HighScores.saveScore(3, "slot", 1);
        HighScores.saveScore(70, "slot", 2);
        HighScores.saveScore(4, "slot", 1);
        assertEquals(4, HighScores.readScore("slot", 1));
        assertEquals(70, HighScores.readScore("slot", 2));
    }

    /* a page for BitmapFont to draw on */
    static Image blackPage()
    {
        // A black 128x128 page, set as BitmapFont's target, so any drawn glyph shows up against
        // it.
        Image page = Image.createImage(128, 128);
        Graphics g = page.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        BitmapFont.setGraphics(g);
        return page;
    }

    static boolean white(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return (rgb[0] & 0xFFFFFF) == 0xFFFFFF;
    }

    @Test
    public void bitmapFontReadsItsTableAndWrapsAtSpacesLineEndsAndLongWords() throws Exception
    {
        Phone.stop();
        // The table uses the same CRLF layout as Packer's fontTable: the character map, cell width
        // 10, cell height 12, 2 columns, then one advance per character ending in CR.
        byte[] table = {'A', (byte) 0xC1, ' ', (byte) 0xB8, '\r', '\n', '1', '0', '\r', '\n', '1', '2', '\r', '\n',
            '2', '\r', '\n', '7', ' ', '1', '2', ' ', '5', ' ', '9', '\r'};
        Image sheet = Image.createImage(20, 24);
        // A 20x24 sheet holds 2 columns by 2 rows of 10x12 cells; a new mutable image starts
        // white, so every glyph draws as solid white.
        BitmapFont.loadGlyphs(table, sheet, 0);
        assertEquals("AБ ё", BitmapFont.charMaps[0]);
        assertEquals(10, BitmapFont.cellWidths[0]);
        assertEquals(12, BitmapFont.cellHeights[0]);
        assertEquals(2, BitmapFont.columns[0]);
        assertArrayEquals(new int[] {7, 12, 5, 9}, BitmapFont.charAdvances[0]);

        Image page = blackPage();
        BitmapFont.setFont(0);
        BitmapFont.setBox(0, 0, 30, 60);
        BitmapFont.drawWrapped("AA AA\nA AAAAAA", 0, Graphics.TOP | Graphics.LEFT, true);
        boolean[] rows = new boolean[5];
        for(int row = 0; row < 5; row++) rows[row] = white(page, 12, row * 12 + 5);
        // "AA" "AA" "A" "AAAA" "AA": a line holds at most 4 letters of 7 in 30
        assertArrayEquals(new boolean[] {true, true, false, true, true}, rows);
        assertTrue(white(page, 3, 29));
        assertTrue(white(page, 25, 41));
        assertFalse(white(page, 25, 53));
    }

    /* the play loop, with no more spawns, meets the right lane's runner with an obstacle or a
       pickup, falling onto it from fallFrom when that is above 0 */
    static Player2 runner;

    static void meet(final int slot, final int type, final int fallFrom) throws Exception
    {
        // Waiting for state 0 puts the runner on the ground before the meeting is set up.
        Phone.waitFor("the runner on the ground", () -> runner.state == 0);
        Phone.betweenFrames(() -> {
            Phone.game.enemySpawnIndex = -1;
            Phone.game.flyerSpawnIndex = -1;
            // Slots from 3 up are cleared so that only the placed actor can touch the runner.
            for(int i = 3; i < GameCanvas.actors.length; i++) GameCanvas.actors[i].active = false;
            Sprite other = GameCanvas.actors[slot];
            other.start(type);
            // Both the drawn x and the hit box are shifted by the same amount, so the actor sits
            // exactly on the runner's hit position; pickups in slots 8 and up also take its
            // height.
            int dx = runner.hitX - other.hitX;
            other.x += dx;
            other.hitX += dx;
            if(slot >= 8) other.hitY = runner.hitY;
            if(fallFrom > 0)
            {
                // A jump state at fallFrom with a velocity of -200 makes the runner drop onto the
                // actor.
                runner.setState(1);
                runner.y = runner.hitY = fallFrom;
                runner.velocity = -200;
            }
        });
    }

    @Test
    public void playLoopHurtsStompsAndBounces() throws Exception
    {
        final GameCanvas game = Phone.newGame();
        runner = (Player2) GameCanvas.actors[2];
        final Obstacle obstacle = (Obstacle) GameCanvas.actors[3];

        // Meeting type 7 on the ground hurts the runner, and health settles at 80 once healthDelta
        // has run down to 0.
        meet(3, 7, 0);
        Phone.waitFor("a hit", () -> runner.state == 2);
        Phone.waitFor("health down by 20", () -> game.healthPercent == 80 && game.healthDelta == 0);

        // Falling onto type 2 stomps it: runner state 5, obstacle beaten, 20 points.
        meet(3, 2, 1700);
        Phone.waitFor("a stomp", () -> runner.state == 5);
        assertEquals("the obstacle is beaten", 3, obstacle.state);
        Phone.waitFor("20 bonus points", () -> game.score == 20);

        // Type 4 bounces the runner back into a jump faster than 512, costing no health and giving
        // no points.
        meet(3, 4, 1700);
        Phone.waitFor("the slug's bounce", () -> obstacle.state == 2);
        assertEquals(1, runner.state);
        assertTrue(runner.velocity > 512);
        Thread.sleep(300);
        assertEquals(80, game.healthPercent);
        assertEquals(20, game.score);
    }

    @Test
    public void playLoopPickupsGivePointsAShieldAndAnExtraLife() throws Exception
    {
        final GameCanvas game = Phone.newGame();
        runner = (Player2) GameCanvas.actors[2];
        // Pickup 24 gives 100 points and is removed on contact.
        meet(8, 24, 0);
        Phone.waitFor("+100 points", () -> game.score == 100);
        assertFalse(GameCanvas.actors[8].active);

        // Pickups 20 and 21 show their icons, 16 and 17, in the first two power-up slots.
        meet(8, 20, 0);
        Phone.waitFor("the shield icon", () -> game.powerupSlots[0] == 16);
        meet(8, 21, 0);
        Phone.waitFor("the extra-life icon", () -> game.powerupSlots[1] == 17);
        assertTrue(Player2.shielded && Player2.extraLife);

        // Losing all health with the extra life spends it instead: health refills, icon 17 goes,
        // the shield stays and play continues.
        Phone.betweenFrames(() -> game.healthDelta = -100);
        Phone.waitFor("the extra life used", () -> !Player2.extraLife);
        Phone.waitFor("health refilled", () -> game.healthPercent == 100);
        assertArrayEquals(new int[] {16, 0, 0, 0}, game.powerupSlots);
        assertEquals(2, GameCanvas.screenState);
    }
}
