import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertTrue;

/* GameMIDlet started the way the host starts it, in-process, and its keys. */
public final class Phone
{
    public static GameMIDlet midlet;
    public static GameCanvas game;
    private static final StringBuffer output = new StringBuffer();

    /* the running game; a new one (with a new record store) when none runs */
    public static GameCanvas start() throws Exception
    {
        if(game != null && game.gameThread.isAlive()) return game;
        if(midlet == null)
        {
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b)
                {
                    output.append((char) b);
                }
                public void write(byte[] b, int off, int len)
                {
                    output.append(new String(b, off, len));
                }
            }, true));
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        return game;
    }

    public static GameCanvas restart() throws Exception
    {
        stop();
        return start();
    }

    /* the main menu, at its first item */
    public static GameCanvas menu() throws Exception
    {
        start();
        waitFor("the logos to pass", () -> GameCanvas.screenState != 11 && GameCanvas.screenState != 13
            && GameCanvas.screenState != 14 && GameCanvas.screenState != 19);
        GameCanvas.inputTracker.enabled = false;
        game.subState = 0;
        game.menuIndex = 0;
        GameCanvas.screenState = 1;
        waitFor("the menu", () -> GameCanvas.screenState == 3);
        return game;
    }

    /* Новая игра from the menu, up to level 1 */
    public static GameCanvas newGame() throws Exception
    {
        menu();
        press(Canvas.KEY_NUM5);
        waitFor("level 1", () -> GameCanvas.screenState == 2);
        return game;
    }

    public static void press(int key) throws Exception
    {
        hold(key, 200);
    }

    public static void pressAction(int action) throws Exception
    {
        press(game.getKeyCode(action));
    }

    public static void hold(int key, long ms) throws Exception
    {
        game.keyPressed(key);
        Thread.sleep(ms);
        game.keyReleased(key);
        Thread.sleep(70);
    }

    /* changes the play state between two frames of the game loop */
    public static void betweenFrames(Runnable change) throws Exception
    {
        int state = GameCanvas.screenState;
        GameCanvas.screenState = 100;
        Thread.sleep(150);
        change.run();
        GameCanvas.screenState = state;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /* what the game and the stand-ins printed since the last clearOutput */
    public static String output()
    {
        return output.toString();
    }

    public static void clearOutput()
    {
        output.setLength(0);
    }

    public static void stop() throws Exception
    {
        start();
        midlet.quit();
        // the two logos play in one pass of the loop, about 3 s, before it sees the stop
        game.gameThread.join(10000);
    }

    /* the phone's screen as drawn */
    public static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        ((Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
