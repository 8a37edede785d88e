/*
 * Draws text with a bitmap font atlas. loadGlyphs stores the atlas image and parses a text
 * description (character map, cell size, column count and per-character advances) into static
 * arrays indexed by font slot 0 or 1. setFont, setSpacing and setGraphics set shared static state
 * that every drawing call reads, so setGraphics must come before drawString or drawWrapped.
 * drawString finds each character in the map, clips to one cell and draws the whole atlas shifted
 * so that cell lands at the pen position. drawWrapped clips to the rectangle from setBox and
 * repeatedly takes one fitting line off the text with wrapLine, drawing each with drawString.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*Растровый шрифт*/
public final class BitmapFont
{
    /**
     * Each of these per-font arrays is indexed by the font slot passed to loadGlyphs and setFont.
     */
    public static Image[] glyphImages = new Image[2];
    public static int[] cellWidths = new int[2];// ширина ячейки шрифта
    public static int[] cellHeights = new int[2];// высота клетки шрифта
    public static int[] columns = new int[2];// количество столбцов
    public static String[] charMaps = new String[2];// карта букв

    // ширина каждого символа
    public static int[][] charAdvances = new int[2][];
    public static int[] charCounts = new int[2];
    public static int currentFont = 0;

    // интервал между буквами и добавка к высоте строки
    public static int letterSpacing = 0;
    public static int lineSpacingExtra = 0;

    // размеры окошка
    public static int boxX = 0;
    public static int boxY = 0;
    public static int boxW = 0;
    public static int boxH = 0;

    // графика и сохранённая область отсечения
    public static Graphics graphics;
    /**
     * The clip is saved at the start of drawString and drawWrapped; setClip intersects each
     * request with it when clipEnabled is set.
     */
    public static int savedClipX = 0;
    public static int savedClipY = 0;
    public static int savedClipW = 200000;
    public static int savedClipH = 200000;
    public static boolean clipEnabled = false;


    public static void loadGlyphs(byte[] data, Image glyphs, int font)
    {
        glyphImages[font] = glyphs;
        parseFont(data, font);
    }

    /* перевод байта в кодировке windows-1251 в символ */
    public static char decodeChar(byte c)
    {
        // Bytes above 127 are negative in Java; casting the shifted negative int to char wraps it
        // modulo 65536 into a fixed Unicode range, three bytes get their own offsets, and bytes 0
        // to 127 map unchanged.
        if(c < 0)
        {
            switch(c)
            {
            case -88: return (char)(c + 9 - 64432);
            case -72: return (char)(c + 73 - 64432);
            case -71: return (char)(c + 7437 - 64432);
            }
            return (char)(c - 64432);
        }
        else return (char)c;
    }

    /* Разбор описания шрифта */
    private static void parseFont(byte[] data, int font)
    {
        int index = 0;

        // карта символов до конца строки
        StringBuffer buffer = new StringBuffer();
        // The data must hold its '\r' terminators in this layout; nothing checks the length, so a
        // missing one runs past the end of the array.
        while(data[index] != '\r')
        {
            buffer.append(decodeChar(data[index]));
            index++;
        }

        charMaps[font] = new String(buffer);
        charCounts[font] = charMaps[font].length();
        charAdvances[font] = new int[charCounts[font]];

        // Together with each loop's initial index + 1, this skips the '\r' and the one byte after
        // it before the digits start.
        index = index + 1;

        // cell width
        cellWidths[font] = 0;
        for(index = index + 1; data[index] != '\r'; index++)
        {
            // Decimal digits accumulate left to right, so "12" gives 0*10+1 = 1 and then 1*10+2 =
            // 12.
            cellWidths[font] = cellWidths[font] * 10 + (data[index] - '0');
        }
        index = index + 1;

        // cell height
        cellHeights[font] = 0;
        for(index = index + 1; data[index] != '\r'; index++)
        {
            cellHeights[font] = cellHeights[font] * 10 + (data[index] - '0');
        }
        index = index + 1;

        // число столбцов
        columns[font] = 0;
        for(index = index + 1; data[index] != '\r'; index++)
        {
            columns[font] = columns[font] * 10 + (data[index] - '0');
        }
        index = index + 1;

            // ширины символов
        for (int i = 0; i < charCounts[font]; i++)
        {
            charAdvances[font][i] = 0;
            // Advances are separated by single spaces and the last one ends at '\r'; index + 1
            // skips the separator left by the previous value. There must be one value for each
            // mapped character.
            for (index = index + 1; data[index] != ' ' && data[index] != '\r'; index++)
                charAdvances[font][i] = charAdvances[font][i] * 10 + (data[index] - '0');
        }
    }


    public static void setFont(int f)
    {
        currentFont = f;
    }
    public static void setSpacing(int space)
    {
        letterSpacing = space;
    }
    public static int lineHeight()
    {
        // Line pitch in pixels is the current font's cell height plus lineSpacingExtra.
        return cellHeights[currentFont] + lineSpacingExtra;
    }



    public static void setGraphics(Graphics g)
    {
        graphics = g;
    }

    private static void setClip(int x, int y, int w, int h)
    {
        if(clipEnabled)
        {
            // Intersects the requested rectangle with the saved clip. With saved 0,0,100,100 and a
            // request of 90,0,20,10, x1 = 90 and w1 = min(10, 20) = 10.
            int x1 = max(x, savedClipX);
            int w1 = min(savedClipX+savedClipW - x1, (x+w)-x1);
            int y1 = max(y, savedClipY);
            int h1 = min(savedClipY+savedClipH - y1, (y+h)-y1);
            graphics.setClip(x1, y1, w1, h1);
        }
        else graphics.setClip(x, y, w, h);
    }

    private static int min(int x, int y)
    {
        if(x < y) return x;
        else return y;
    }
    private static int max(int x, int y)
    {
        if(x > y) return x;
        else return y;
    }

    /*Ширина символа*/
    private static int advanceOf(char c)
    {
        return charAdvances[currentFont][glyphIndex(c)];
    }


    public static int measureWidth(String s)
    {
        int width = 0;
        // letterSpacing is added after every character, including the last one; an empty string
        // measures 0.
        for(int i = 0; i < s.length(); i++) width = width + advanceOf(s.charAt(i)) + letterSpacing;
        return width;
    }

    /*Индекс символа в карте шрифта*/
    private static int glyphIndex(int c)
    {
            int i = charMaps[currentFont].indexOf(c);
        // Characters missing from the map fall back to glyph 0, the first mapped character, for
        // both drawing and width.
        if(i < 0) return 0;
        else return i;
    }

    /*Вывод строки*/
    public static void drawString(String line, int x, int y, int anchor)
    {
        // These values go into the statics so setClip can intersect each glyph cell with the
        // caller's clip; the clip is restored once the line is drawn.
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipW = graphics.getClipWidth();
        savedClipH = graphics.getClipHeight();

        int x0 = x;

        // выравнивание
        if((anchor & Graphics.HCENTER) != 0) x0 = x0 - (measureWidth(line) / 2);
        else if((anchor & Graphics.RIGHT) != 0) x0 = x0 - measureWidth(line);
        // Without VCENTER or BOTTOM, y is taken as the top of the line.
        if((anchor & Graphics.VCENTER) != 0) y = y - (lineHeight() / 2);
        else if((anchor & Graphics.BOTTOM) != 0) y = y - lineHeight();

        // вывод символов
        for(int i = 0; i < line.length(); i++)
        {
            int glyphIndex = glyphIndex(line.charAt(i));
            // Spaces are not drawn but still move the pen by their advance, or by glyph 0's
            // advance when space is not in the map.
            if(line.charAt(i) != ' ')
            {
                setClip(x0, y, cellWidths[currentFont], cellHeights[currentFont]);
                // The atlas is shifted so the wanted cell sits under the clip. With 10 columns,
                // glyph 23 and 8x12 cells, column 3 and row 2 give dx = x0 - 24 and dy = y - 24.
                int dx = x0 - (glyphIndex % columns[currentFont]) * cellWidths[currentFont];
                int dy = y - (glyphIndex / columns[currentFont]) * cellHeights[currentFont];
                graphics.drawImage(glyphImages[currentFont], dx, dy, Graphics.TOP | Graphics.LEFT);
            }
            x0 = x0 + charAdvances[currentFont][glyphIndex] + letterSpacing;
        }
        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /*Отделение первой строки, умещающейся в ширину*/
    private static void wrapLine(String[] lines, int width)
    {
        // lines[1] holds the text still to be laid out and lines[0] receives the next line; both
        // entries are replaced in place.
        int lastSpaceIndex = 0;
        int currentLineWidth = 0;

        int i = 0;
        boolean forced = false;
        while(i < lines[1].length() && lines[1].charAt(i) == ' ') i++;
            // Leading spaces are dropped first, so a later space is never at index 0 and
            // lastSpaceIndex == 0 means no break point was found.
            lines[1] = lines[1].substring(i);

        i = 0;
        lastSpaceIndex = 0;

            while(i < lines[1].length())
            {
                if(lines[1].charAt(i) == ' ') lastSpaceIndex = i;
                // A newline ends the line even if more text would fit, and it is consumed the same
                // way as a space.
                if(lines[1].charAt(i) == '\n')
                {
                    lastSpaceIndex = i;
                    forced = true;
                    break;
                }
                currentLineWidth = currentLineWidth + charAdvances[currentFont][glyphIndex(lines[1].charAt(i))] + letterSpacing;
                // i stops on the first character that pushes the running width past the limit.
                if(currentLineWidth <= width) i++;
                else break;
            }
            // With width 20, 5 px advances and no spacing on "ab cd ef", 'd' reaches 25 at i = 4
            // and the last space is at 2, so lines[0] = "ab" and lines[1] = "cd ef".
            if(i < lines[1].length())
            {
                // If there is no space or newline before the overflow, the word is split at i. If
                // even the first character is too wide, lines[0] is empty and no text is consumed.
                if(lastSpaceIndex == 0 && !forced)
                {
                    lines[0] = lines[1].substring(0, i);
                    lines[1] = lines[1].substring(i);
                }
                else
                {
                    // The break falls at the last space or newline, and that character is dropped.
                    lines[0] = lines[1].substring(0, lastSpaceIndex);
                    lines[1] = lines[1].substring(lastSpaceIndex + 1);
                }
            }
            else
            {
                // All of the remaining text fits, so lines[1] becomes empty and any later calls
                // yield empty lines.
                lines[0] = lines[1];
                lines[1] = "";
            }
    }


    /* для окошка со словами */
    public static void setBox(int x, int y, int width, int height)
    {
        boxX = x;
        boxY = y;
        boxW = width;
        boxH = height;
    }

    /* Вывод текста с переносами в окне */
    public static void drawWrapped(String s, int offset, int align, boolean cut)
    {
        int x0 = boxX;
        // offset moves the first line relative to the box top, so a negative offset scrolls the
        // text up. Lines above the box are still wrapped, which consumes their text, but they are
        // not drawn.
        int y0 = boxY + offset;
        int bottom = boxY + boxH;

        // The clip is also kept in locals because every drawString call overwrites the statics
        // with the box clip.
        int clipX = savedClipX = graphics.getClipX();
        int clipY = savedClipY = graphics.getClipY();
        int clipW = savedClipW = graphics.getClipWidth();
        int clipH = savedClipH = graphics.getClipHeight();
        setClip(boxX, boxY, boxW, boxH);

        String[] lines = new String[2];
        lines[0] = "";
        lines[1] = s;

        // x0 moves to the box centre or right edge, so drawString can align each line on that
        // point using the same anchor.
        if((align & Graphics.HCENTER) != 0) x0 = x0 + boxW/2;
        else if((align & Graphics.RIGHT) != 0) x0 = x0 + boxW;

            if(cut)
            {
                // In cut mode only lines that fit wholly inside the box are drawn. After the text
                // runs out, the loop keeps wrapping empty lines until the box height is used up.
                while(y0 + lineHeight() <= bottom)
                {
                wrapLine(lines, boxW);
                if(y0 >= boxY) drawString(lines[0], x0, y0, align);
                y0 = y0 + lineHeight();
                }
            }
            else
            {
                // Otherwise lines that are only partly visible at the top or bottom are drawn too,
                // and the box clip trims them.
                while(y0 <= bottom)
                {
                wrapLine(lines, boxW);
                if(y0 + lineHeight() > boxY) drawString(lines[0], x0, y0, align);
                y0 = y0 + lineHeight();
                }
            }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }
}
