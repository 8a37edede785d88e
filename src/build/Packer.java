import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/*
 * Writes the game's /res files into the build output from this file's own data; run by the build
 * as "java src/build/Packer.java <output folder>". All art is a blank placeholder: one flat colour
 * per image. A pack is an int count, the chunk sizes, then the chunks, every byte XORed with 89.
 */
public final class Packer
{
    static File out;

    public static void main(String[] args) throws Exception
    {
        out = new File(args[0], "res");

        // шрифты: листы глифов, затем их таблицы
        String map = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя0123456789 .,!?-:#[]A";
        int rows = (map.length() + 15) / 16;
        pack("font.pak", new byte[][] {
            png(16 * 6, rows * 8, 0xFFFFFF), png(16 * 7, rows * 9, 0xFFE080),
            fontTable(map, 6, 8, 7), fontTable(map, 7, 9, 8)});

        pack("logo.pak", new byte[][] {png(96, 64, 0xE07020), png(96, 64, 0x2050C0)});
        pack("128x128/menu.pak", new byte[][] {
            png(128, 128, 0x205030), png(90, 20, 0x805030), png(8, 6, 0xF0D040), png(8, 6, 0xF0D040)});
        pack("128x128/load.pak", new byte[][] {png(64, 64, 0x40A040), png(64, 64, 0x404040)});

        byte[][] s = new byte[31][];
        for(int i = 0; i < 4; i++) s[i] = png(32, 6, 0x30A030 + i * 0x101000);
        s[4] = png(32, 40, 0x805020);
        s[5] = png(40, 20, 0x60B060);
        s[6] = png(40, 24, 0x50A050);
        s[7] = png(40, 18, 0x70C070);
        for(int i = 8; i < 13; i++) s[i] = png(24, 10, 0xE0E0E0 + (i - 8) * 0x040404);
        s[13] = png(32, 88, 0x80C0F0);
        s[14] = png(60, 6, 0xE02020);
        s[15] = png(64, 10, 0x302020);
        s[16] = png(10, 10, 0x20E0E0);
        s[17] = png(10, 10, 0xF070B0);
        for(int i = 18; i < 27; i++) s[i] = png(12, 12, 0xF0F000 - (i - 18) * 0x1A0019);
        s[27] = png(40, 48, 0x909090);
        s[28] = png(40, 48, 0xA0A0A0);
        s[29] = png(4, 48, 0x404040);
        s[30] = png(100, 60, 0x6070A0);
        pack("128x128/static.pak", s);

        // бегуны: тип 0..2, состояние 0..3, кадр 16x16
        byte[][] frameCounts = {{5, 5, 5, 3}, {5, 5, 5, 3}, {5, 5, 5, 3}};
        int[] heroColours = {0xD04040, 0x4040D0, 0xA040C0};
        byte[][] hero = new byte[12][];
        for(int i = 0; i < 12; i++) hero[i] = png(16 * frameCounts[i / 4][i % 4], 16, heroColours[i / 4]);
        pack("128x128/hero.pak", hero);

        // препятствия: тип 0..9, состояние 0..3, пустой кусок там, где кадров нет
        byte[][] columns = {{3, 0, 2, 2}, {3, 2, 2, 2}, {4, 3, 2, 2}, {3, 2, 2, 2}, {4, 0, 4, 0},
            {4, 0, 0, 0}, {3, 3, 2, 2}, {1, 0, 0, 0}, {1, 0, 0, 0}, {4, 0, 0, 0}};
        byte[][] enemy = new byte[40][];
        for(int i = 0; i < 40; i++)
        {
            int type = i / 4, size = (type == 9)? 24: 16;
            enemy[i] = (columns[type][i % 4] == 0)? new byte[0]:
                png(size * columns[type][i % 4], size, 0x202020 + type * 0x140C04 + (i % 4) * 0x000010);
        }
        pack("128x128/enemy.pak", enemy);

        // мелодия игры (повторяется) и щелчок меню
        pack("sound.pak", new byte[][] {
            midi(new int[] {60, 64, 67, 72, 67, 64, 62, 65}, 0),
            // MicroEmulator closes a MIDI player when its tune ends, so the click ends in a long
            // rest: the game stops and rewinds it at the next move, and it can sound again.
            midi(new int[] {84, 79}, 24 * 7200)});

        // уровни: препятствия 0..7, затем предметы 0..7; пиксели и тип
        int[][] obstacles = {
            {300, 0, 550, 1, 800, 2, 1050, 3, 1300, 4, 1550, 6, 1800, 7, 2050, 1, 2300, 8, 2550, 0,
                2800, 2, 3050, 3, 3300, 6, 3550, 7, 3800, 2},
            {300, 5, 600, 0, 900, 9, 1200, 4, 1500, 1, 1800, 5, 2100, 7, 2400, 2, 2700, 9, 3000, 3,
                3300, 8, 3600, 6, 3850, 5}};
        int[][] pickups = {
            {450, 0, 1000, 2, 1330, 3, 1700, 6, 2200, 7, 2900, 1, 3400, 8},
            {500, 4, 1250, 5, 2000, 0, 2600, 1, 3200, 6, 3700, 7}};
        byte[][] level = new byte[16][];
        for(int i = 0; i < 8; i++)
        {
            level[i] = records(i < 2? obstacles[i]: new int[0]);
            level[8 + i] = records(i < 2? pickups[i]: new int[0]);
        }
        pack("level.pak", level);

        // текст СМС, пробел, номер
        write("code", "КОД123 4460".getBytes("windows-1251"));
    }

    static void pack(String name, byte[][] chunks) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(chunks.length);
        for(int i = 0; i < chunks.length; i++) data.writeInt(chunks[i].length);
        for(int i = 0; i < chunks.length; i++)
            for(int j = 0; j < chunks[i].length; j++) data.writeByte(chunks[i][j] ^ 89);
        write(name, bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws Exception
    {
        File file = new File(out, name);
        file.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(data);
        stream.close();
    }

    static byte[] png(int width, int height, int rgb) throws Exception
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /* карта, ширина и высота клетки, столбцы, ширина каждого символа */
    static byte[] fontTable(String map, int cellWidth, int cellHeight, int advance) throws Exception
    {
        StringBuffer table = new StringBuffer(map + "\r\n" + cellWidth + "\r\n" + cellHeight + "\r\n16\r\n");
        for(int i = 0; i < map.length(); i++) table.append(advance + (i < map.length() - 1? " ": "\r"));
        return table.toString().getBytes("windows-1251");
    }

    /* ноты по четверти, затем пауза restTicks */
    static byte[] midi(int[] notes, int restTicks) throws Exception
    {
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        for(int i = 0; i < notes.length; i++)
        {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 100), i * 24));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 24 + 20));
        }
        if(restTicks > 0)
            track.add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, 0, 123, 0), notes.length * 24 + restTicks));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }

    /* каждая запись: сырое расстояние (пиксели * 3 / 2) и тип, по два байта */
    static byte[] records(int[] items) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for(int i = 0; i < items.length; i += 2)
        {
            data.writeShort(items[i] * 3 / 2);
            data.writeShort(items[i + 1]);
        }
        return bytes.toByteArray();
    }
}
