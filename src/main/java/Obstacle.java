/*
 * Drives obstacles that move toward the player. start picks a type-specific height, spawn x,
 * hitbox and score; update steps the state's frame sequence and moves types 5 and 9 on their own;
 * render cuts the current frame from a horizontal strip. x and y are in hundredths of a pixel,
 * with y counting upward from the ground line, while widths and heights are whole pixels. passed
 * records, for each lane, whether the player has already hit this obstacle, so Sprite's collision
 * check counts each lane only once.
 */
import javax.microedition.lcdui.Image;

/*Препятствие*/
public final class Obstacle extends Sprite
{
    public boolean[] passed = new boolean[3];// проскочили или нет

    public int points;// очки за препятствие
    /**
     * Used only by type 5. It is set from GameCanvas.randomInt(7), and update checks for 1, 3 and
     * values below 4.
     */
    private int variant;// варианты поведения

    /**
     * images[type][state] is a horizontal strip. Frame width is its width divided by
     * columns[type][state], so a 96 px strip with count 4 gives 24 px frames, and frameSequences
     * chooses which column is shown on each tick.
     */
    public static Image[][] images = new Image[10][4];

    /*Число кадров в полосе для каждого типа и состояния*/
    public static final byte[][] columns = {
        // 0
        {3, 0, 2, 2},
        // 1
        {3, 2, 2, 2},
        // 2
        {4, 3, 2, 2},
        // 3
        {3, 2, 2, 2},
        // 4
        {4, 0, 4, 0},
        // 5
        {4, 0, 0, 0},
        // 6
        {3, 3, 2, 2},
        // 7
        {1, 0, 0, 0},
        // 8
        {1, 0, 0, 0},
        // 9
        {4, 0, 0, 0}};

    /*Последовательности кадров*/
    private static final byte[][][] frameSequences = {
        // type 0
        {{0, 0, 1, 1, 2, 2, 1, 1}, {0}, {0, 0, 1, 1}, {0, 0, 0, 1, 1, 1}},
        //type 1
        {{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1}, {0, 1, 0}, {0, 0, 1, 1}, {0, 0, 0, 1, 1, 1}},
        // type 2
        {{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3}, {0, 1, 2, 2, 1}, {0, 0, 0, 1, 1, 1}, {0, 0, 0, 1, 1, 1}},
        // type 3
        {{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2}, {0, 0, 1, 1}, {0, 0, 1, 1, 0, 0}, {0, 0, 0, 1, 1, 1}},
        // type 4
        {{0, 0, 0, 0, 0, 1, 1, 1, 1, 1}, {0}, {0, 1, 2, 2, 3, 3, 2, 2, 1}, {0}},
        // type 5
        {{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3}, {0}, {0}, {0}},
        // type 6
        {{0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0}, {0, 0, 1, 1, 2, 2}, {0, 0, 1, 1, 0, 0}, {0, 0, 0, 1, 1, 1}},
        // type 7
        {{0}, {0}, {0}, {0}},
        // type 8
        {{0}, {0}, {0}, {0}},
        // type 9
        {{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3}, {0}, {0}, {0}}};


    /*Отступы хитбокса в процентах*/
    private static final int[][] hitBoxes = {
            { 34, 30,  8,   0},// type 0
            {  4, 19, 15,   0},// type 1
            { 13, 22,  5,   0},// type 2
            {  9, 27, 20,  30},// type 3
            {  0, 25,  0,   0},// type 4
            {  0, 23, 15,  30},// type 5
            {  6,  6, 50,   0},// type 6
            { 15, 15, 24,   0},// type 7
            { 30, 30, 30,   0},// type 8
            {  0, 10, 12,   0}};// type 9

    /**
     * Direction flag for the up-down movement of type 5 variant 3.
     */
    private boolean rising;// направление полёта


    /**
     * Holds eight per-level tables, allocated here with no rows.
     */
    public static short[][][] levelSpawns = new short[8][][];

    /*Главная часть обновлений для препятствий*/
    public final void update()
    {
        // анимация
        switch(state)
        {
        // State 0 loops its sequence.
        case 0:
            frame = frame + 1;
            if(frame >= frameSequences[type][state].length)
                frame = 0;
            break;
        // States 1 and 2 play their sequence once and then fall back to state 0.
        case 1:
        case 2:
            frame = frame + 1;
            if(frame >= frameSequences[type][state].length)
            {
                frame = 0;
                setState(0);
            }
            break;

        // State 3 holds on its last frame.
        case 3:
            frame = frame + 1;
            if(frame >= frameSequences[type][state].length)
                frame = frame - 1;
            break;
        }
        // Type 9 moves 4 px left per tick in world coordinates.
        if(type == 9)
        {
            x = x - 400;
            hitX = hitX - 400;
        }
        else if(type == 5)
        {
            // Variants 0 to 3 move 2 px per tick, and higher variants move 4 px.
            if(variant < 4) {x = x - 200; hitX = hitX - 200; }
            else {x = x - 400; hitX = hitX - 400; }
            if(variant == 1)
            {// снижение до нижней границы
                // Variant 1 descends 3.5 px per tick until it is 10 px above the ground.
                if(y/100 > 10)
                {
                    y = y - 350;
                    hitY = hitY - 350;
                }
            }
            else if(variant == 3)
            {// движение вверх-вниз
                // Variant 3 bounces between 10 and 110 px above the ground at 4 px per tick.
                if(!rising)
                {
                    y = y - 400;
                    hitY = hitY - 400;
                    if(y/100 <= 10) rising = true;
                }
                else
                {
                    y = y + 400;
                    hitY = hitY + 400;
                    if(y/100 >= 110) rising = false;
                }
            }
        }
        // прячем, если ушло за левый край
        if((x - GameCanvas.scrollDistance)/100 <= -width) active = false;
    }

    /*Создание новых препятствий*/
    public final void start(int id)
    {
        type = id;
        // State is set to 0 before the size lookups, because width and height are read from that
        // state's strip.
        state = 0;
        frame = 0;
        active = true;


        // sprite dimensions
        width = images[type][state].getWidth() / columns[type][state];
        height = images[type][state].getHeight();

        // начальная высота
        if(type == 3) y = -800;
        else if(type == 4) y = -160;
        else if(type == 5)
        {
            // Every variant but 2 starts 44 px above the ground.
            variant = GameCanvas.randomInt(7);
            rising = false;
            switch(variant)
            {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6: y = 4400; break;
            case 2: y = 400; break;
            }
        }
        else y = 0;
        // начальная позиция по X
        if(type == 9) x = GameCanvas.scrollDistance + 17066;
        else x = GameCanvas.scrollDistance + 12800;

        // установка границ хит бокса
        hitX = x + width * hitBoxes[type][0];
        // Insets are percentages, and width * percent equals the inset in hundredths: width 40
        // with a 34% left inset gives hitX = x + 1360, which is 13.6 px. Column 3 is the bottom
        // inset, since y grows upward.
        hitY = y + height * hitBoxes[type][3];
        // hitWidth and hitHeight are in pixels, for example 40 - 40 * (34 + 30) / 100 = 40 - 25 =
        // 15.
        hitWidth = width - (width * (hitBoxes[type][0] + hitBoxes[type][1]) / 100);
        hitHeight = height - (height * (hitBoxes[type][2] + hitBoxes[type][3]) / 100);


        // сброс отметок столкновений
        for(int i = 0; i < passed.length; i++) passed[i] = false;

        // очки зависят от уровня
        points = (GameCanvas.levelIndex < 3)?GameCanvas.levelIndex + 1: 3;
        // levelIndex 0, 1 and 2 give 1, 2 and 3 points, and any higher level gives 3; types 5 and
        // 9 add 10 more.
        if(type == 9 || type == 5) points = points + 10;
    }

    /*Отрисовка препятствия*/
    public final void render()
    {
        // The source x is the sequence's column index multiplied by the frame width.
        GameCanvas.currentGraphics.drawRegion(images[type][state],// сама картина
            frameSequences[type][state][frame] * width, // смещение кадра
            0,// y в картинке
            width,// ширина
            height,// высота
            0,// трансформация кадра
            x / 100 - GameCanvas.scrollDistance / 100,// положение по X
            - y / 100 + GameCanvas.groundLineY - height, // по У
            0);
    }

    /*Смена состояния препятствия*/
    public final void setState(int id)
    {
        // Type 1 strips differ in frame width, and shifting x by the difference in hundredths
        // keeps the right edge in place; going from 30 to 40 px moves x left by 1000.
        if(type == 1) x = x - 100 * (images[type][id].getWidth() / columns[type][id] - width);
        state = id;
        width = images[type][state].getWidth() / columns[type][state];
        height = images[type][state].getHeight();

        // Only the hitbox origin follows the new size; hitWidth and hitHeight keep the values set
        // in start.
        hitX = x + width * hitBoxes[type][0];
        hitY = y + height * hitBoxes[type][3];
        frame = 0;
    }
}
