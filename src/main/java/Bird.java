/*Птица*/
public final class Bird extends Sprite
{
    // направление покачивания
    private boolean rising;


    public static final short[][][] levelSpawns = new short[8][][];

    /*Обновление птицы*/
    public final void update()
    {
        
        
        if(rising)
        {
            frame = frame + 1;
            hitY = hitY + 20;
            if(frame >= 10 ) rising = false;
        }
        // Not an else: on the tick rising turns false this branch also runs, pulling frame from 10
        // back to 9.
        if(!rising)
        {
            frame = frame - 1;
            hitY = hitY - 20;
            if(frame <= 0 ) rising = true;
        }

        if((x - GameCanvas.scrollDistance)/100 <= -width) active = false;
    }

    /*Отрисовка*/
    public final void render()
    {
        // frame/2 shifts the drawn image by up to 5 px for the bobbing.
        GameCanvas.currentGraphics.drawImage(GameCanvas.staticImages[type],
            x/100 - GameCanvas.scrollDistance/100,
            -y/100 + GameCanvas.groundLineY - height - frame/2,
            0);
    }

    /*Создание новой птицы*/
    public final void start(int id)
    {
        type = id;

        frame = 0;

        active = true;
        width = GameCanvas.staticImages[type].getWidth();
        height= GameCanvas.staticImages[type].getHeight();

        x = GameCanvas.scrollDistance + 12800;

        // высота зависит от картинки
        switch(type)
        {
            // These image types fly at 48 px above the ground; the others at 72 px.
            case 18:
            case 25:
            case 26: y = 4800; break;
            default: y = 7200; break;
        }
        // The hit box covers the whole image.
        hitX = x;
        hitY = y;
        hitWidth = width;
        hitHeight = height;
    }

    public final void setState(int id) {
    }
}
