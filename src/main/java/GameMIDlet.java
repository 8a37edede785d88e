import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    public Display display = null;// дисплей
    public GameCanvas game = null;// игра


    /* создание класса для начала игры */
    public GameMIDlet()
    {
        display = Display.getDisplay(this);// получаем экран
        game = new GameCanvas(this);// создаём игру
        // Set before the canvas is shown and its thread started, so the first update and paint
        // already see this state.
        game.screenState = 11;// начальное состояние экрана
        display.setCurrent(game);// включаем экран на игру
        game.startThread();// запускаем игру
    }
    /* программу запустили */
    public void startApp()
    {
    }
    /* программа на паузе */
    public void pauseApp()
    {
    }
    /* закрытие программы */
    public void destroyApp(boolean unconditional)
    {
        // Only sets a flag for the game thread to see; the thread is not joined here.
        game.stopRequested = true;// принудительно останавливаем игру
    }

    public void quit()
    {
        // Same flag as on destroy.
        game.stopRequested = true;// принудительно останавливаем игру
    }
}
