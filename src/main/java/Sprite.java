/*Общая часть спрайтов в игре*/
public abstract class Sprite
{
    public int x;
    /**
     * y grows upward from the ground line, and render flips it.
     */
    public int y;// координаты в сотых долях пикселя

    public boolean active = false;// активна ли
    public int width;// ширина кадра
    public int height;// высота кадра
    /**
     * hitX and hitY are in hundredths but hitWidth and hitHeight are in pixels, so positions are
     * divided by 100 before every comparison.
     */
    public int hitX;
    public int hitY;// где хитбокс
    public int hitWidth;// ширина хитбокса
    public int hitHeight;// высота хитбокса
    public int frame;// какой там кадр
    public int type;// какой тип
    public int state;// состояние

    /* Столкновение игрока с препятствием: 0 - нет, 1 - сверху, 2 - удар */
    public final int collidesWithObstacle(Obstacle other)
    {
        // Player states 2 and 3 and the dying phase ignore obstacles completely.
        if(state == 2 || state == 3 || GameCanvas.dying) return 0;

        // Only valid when this is a Player2, because its lane is read through a cast.
        if(other.active && this.active && other.state != 3 && !other.passed[((Player2) this).lane])
        {
            // Touching edges count as overlap.
            if(this.hitX/100 + this.hitWidth >= other.hitX/100 && this.hitX/100 <= other.hitX/100 + other.hitWidth &&
                    this.hitY/100 + this.hitHeight >= other.hitY/100 && this.hitY/100 <= other.hitY/100 + other.hitHeight)
            {
                Player2 player = (Player2) this;
                // отмечаем линию игрока
                other.passed[player.lane] = true;

                // Only jump states 1 and 5 can land on top, and types 7 and 8 always count as a
                // strike.
                if(state != 1 && state != 5 || other.type == 7 || other.type == 8 ) return 2;
                else
                {
                    // Landing needs downward motion and the player's hit y at or above half the
                    // obstacle's height.
                    if(player.prevY > hitY && // падает сверху
                            hitX/100 + hitWidth >= other.hitX/100 &&
                            hitY/100 >= other.hitY/100 + other.hitHeight / 2)
                        return 1;
                    else return 2;
                }
            }
            else return 0;
        }
        else return 0;
    }

    /* Столкновение с птицей: 1 - есть, 0 - нет */
    public final int collidesWithBird(Bird other)
    {
        if(other.active && this.active)
        {
            if(this.hitX/100 + this.hitWidth >= other.hitX/100 &&
                this.hitX/100 <= other.hitX/100 + other.hitWidth &&
                this.hitY/100 + this.hitHeight >= other.hitY/100 &&
                this.hitY/100 <= other.hitY/100 + other.hitHeight)
            {
                return 1;
            }
            else return 0;
        }
        else return 0;
    }

    /* Отрисовка */
    public final void draw()
    {
        render();
    }

    public abstract void update();
    public abstract void start(int id);
    public abstract void setState(int id);
    public abstract void render();
}
