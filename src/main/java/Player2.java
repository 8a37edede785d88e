/*
 * Controls the player's runner. Every update moves it 2 px right, then runs its state: 0 runs, 1
 * and 5 jump under gravity, 2 is a knock-back, 3 plays the death animation and hands control back
 * to GameCanvas, and 4 catches up to the lane position. Strip images are chosen by state & 3, so
 * states 4 and 5 reuse the strips of states 0 and 1 while keeping their own frame sequences. start
 * derives the sprite type from lane, so lane must be set before start is called.
 */
import javax.microedition.lcdui.Image;

/*Класс игрока*/
public final class Player2 extends Sprite
{
    public int velocity;// скорость игрока
    /**
     * Index into frameSequences[state]; the inherited frame field is not used here.
     */
    public int frame2;// кадр анимации

    /**
     * Holds hitY from before the last vertical step. The collision check treats prevY > hitY as
     * falling onto an obstacle.
     */
    public int prevY;// позиция игрока в предыдущем такте

    /* номер линии игрока */
    public int lane;

    /**
     * Target x offset from the scroll position for each lane, used by state 4.
     */
    public static final int[] laneOffsets = new int[3];// смещения линий

    /**
     * These flags are static, so they are shared by all instances; start clears both.
     */
    public static boolean shielded;
    public static boolean extraLife;


    // PNGs with sprite
    public static Image[][] images = new Image[3][4];
    // число кадров в полосе для каждого типа и состояния
    public static final byte[][] frameCounts = {
        {5, 5, 5, 3},
        {5, 5, 5, 3},
        {5, 5, 5, 3}};


    // последовательности кадров для каждого состояния
    private static final byte[][] frameSequences = {
        {0, 1, 2, 3, 4, 3, 2, 1},
        {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
        {0, 0, 1, 1, 2, 2, 2, 2, 3, 3, 4, 4},
        {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2},
        {0, 0, 1, 1, 2, 2},
        {0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4}};


    //player hit box
    private static final int[][] hitBoxes = {
            { 15, 15, 0,  0},
            { 19, 19, 0,  0},
            { 13, 13, 0,  0}};

    public Player2()
    {
        active = false;
        velocity = 0;
    }

    /*Обновление игрока*/
    public final void update()
    {
        // постоянное движение вперёд
        x = x + 200;
        hitX = hitX + 200;


        switch(state)
        {
        case 0:
            frame2 = frame2 + 1;
            if(frame2 >= frameSequences[state].length)
                frame2 = 0;
            break;

        case 1:
        case 5:
            frame2 = frame2 + 1;
            if(frame2 >= frameSequences[state].length) frame2 = 0;

            // Velocity is in hundredths of a pixel per tick and drops by 32 on each airborne tick.
            // Landing clamps the player to the ground and returns to state 0.
            prevY = hitY;
            hitY = hitY + velocity;

            y = y + velocity;
            // приземление
            if(y <= 0)
            {
                y = 0;
                hitY = 0;
                velocity = 0;

                setState(0);
            }
            else velocity = velocity - 32;
            break;

        case 2:
            frame2 = frame2 + 1;

            // When the knock-back sequence ends, the player is moved forward 6.66 px and set to
            // state 4 so it can catch up.
            if(frame2 >= frameSequences[state].length)
            {
                frame2 = 0;
                x = x + 666;
                setState(4);
                hitY = 0;
                y = 0;
                break;
            }

            hitY = hitY + velocity; // пересчёт позиции хитбокса
            y = y + velocity;

            if(y <= 0)
            {
                y = 0;
                hitY = 0;
                velocity = 0;
                break;
            }
            else
            {
                // While airborne in a knock-back, gravity is heavier at 96 and the player is
                // pushed 6 px back, a net 4 px back per tick after the forward 2 px.
                velocity = velocity - 96;
                x = x - 600;
                hitX = hitX - 600;
                break;
            }


        case 3:
            // Once the death sequence ends, control passes to GameCanvas screen state 8 and the
            // sound track is reset.
            frame2 = frame2 + 1;
            if(frame2 >= frameSequences[state].length)
            {
                frame2 = 0;
                GameCanvas.screenState = 8;
                GameCanvas.soundPlayer.resetTrack(GameCanvas.soundPlayer.currentIndex);
                GameCanvas.needsRedraw = true;
                GameCanvas.dying = false;
            }
            break;

        case 4:
            frame2 = frame2 + 1;
            if(frame2 >= frameSequences[state].length)
                frame2 = 0;
            // догоняем свою позицию на линии
            x = x + 500;
            hitX = hitX + 500;

            // State 4 adds 5 px on top of the base 2 px until it reaches the lane position, then
            // snaps to it.
            if(x >= GameCanvas.scrollDistance + laneOffsets[lane])
            {
                x = GameCanvas.scrollDistance + laneOffsets[lane];
                setState(0);
            }
            break;
        }
    }

    /*Метод создания нового игрока*/
    public final void start(int index)
    {
        // Lane 0 uses type 2, lane 1 type 0 and lane 2 type 1; any other lane keeps the previous
        // type.
        switch(lane)
        {
        case 0: type = 2; break;
        case 1: type = 0; break;
        case 2: type = 1; break;
        }
        state = 0;
        frame2 = 0;
        active = true;
        shielded = false;
        extraLife = false;

        y = 0;

        // sprite dimension
        width = images[type][state].getWidth() / frameCounts[type][state];
        height = images[type][state].getHeight();

        // установка границ хитбокса
        hitX = x + width * hitBoxes[type][0];
        hitY = y + height * hitBoxes[type][3];
        // Only the left and right insets are nonzero, so a 40 px frame with 15% on each side gives
        // 40 - 12 = 28 px.
        hitWidth = width - (width * (hitBoxes[type][0] + hitBoxes[type][1]) / 100);
        hitHeight = height - (height * (hitBoxes[type][2] + hitBoxes[type][3]) / 100);
    }

    /*Отрисовка игрока*/
    public final void render()
    {
        GameCanvas.currentGraphics.drawRegion(// рисование
            images[type][state&3],// картинка
            frameSequences[state][frame2] * width,// смещение
            0,// y в картинке
            width,// ширина
            height,// высота
            0,// трансформация
            // позиция
            x/100 - GameCanvas.scrollDistance/100,// позиция X
            -y/100 + GameCanvas.groundLineY - height,// позиция Y
            0);// расположение
    }

    public final void setState(int id)
    {
        state = id;
        // state & 3 maps state 4 to strip 0 and state 5 to strip 1. hitWidth and hitHeight keep
        // the values set in start.
        width = images[type][state&3].getWidth() / frameCounts[type][state&3];
        height = images[type][state&3].getHeight();
        hitX = x + width * hitBoxes[type][0];
        hitY = y + height * hitBoxes[type][3];
        frame2 = 0;
    }
}
