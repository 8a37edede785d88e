/*
 * Reads chunked resource files, XORing every data byte with a key. For sequential reading, call
 * open, then readChunk once per chunk in order, then close. readEntry opens the file by itself and
 * returns a single chunk by number.
 */
import java.io.DataInputStream;

/*Чтение ресурсов*/
public final class ResourceReader
{
    public DataInputStream input;
    public int[] chunkSizes;
    public byte key = 0;
    public int index;

    /**
     * Layout is an int count, then that many int chunk sizes, then the chunks in order. Errors are
     * swallowed, so chunkSizes can stay null.
     */
    public final void open( String fileName, byte keyByte, Class classReference )
    {
        key = keyByte;
        index = 0;
        try
        {
            input = new DataInputStream( classReference.getResourceAsStream( fileName ) );
            chunkSizes = new int[ input.readInt() ];
            for ( int i = 0; i < chunkSizes.length; i++ )
            {
                chunkSizes[ i ] = input.readInt();
            }
        }
        catch ( Exception e )
        {
        }
    }
    public final void close()
    {
        chunkSizes = null;
        try
        {
            input.close();
        }
        catch ( Exception e )
        {
        }
        input = null;
    }

    public final byte[] readChunk()
    {
        // Requires a successful open. chunkSizes is read outside the try, so after close or past
        // the last chunk this throws. A read error leaves the rest of the array zero but still
        // advances index.
        byte[] data = new byte[ chunkSizes[ index ] ];
        try
        {
            for ( int i = 0; i < data.length; i++ )
                    data[ i ] = (byte)(input.readByte() ^ key);
        }
        catch ( Exception e )
        {
        }

        index++;
        return data;
    }

    public final byte[] readEntry( int chunkIndex, String fileName, byte keyByte, Class classReference )
    {
        byte[] data = null;
        key = keyByte;
        try
        {
            input = new DataInputStream( classReference.getResourceAsStream( fileName ) );
            int chunkCount = input.readInt();

            int skipBytes = 0;
            int chunkSize = 0;

            // determine skip bytes to desired entry & chunk size
            for ( int i = 0; i < chunkCount; i++ )
            {
                // Sizes before the target are summed into the skip count; with sizes 10, 20, 30
                // and chunkIndex 2, it skips 30 bytes and reads 30.
                if ( i < chunkIndex )
                    skipBytes += input.readInt();
                else if ( i == chunkIndex )
                    chunkSize = input.readInt();
                else
                    input.readInt();
            }

            // skip necessary bytes and read chunk data
            input.skipBytes( skipBytes );
            data = new byte[ chunkSize ];
            for ( int i = 0; i < data.length; i++ )
                    data[ i ] = (byte)(input.readByte() ^ key);

            input.close();
            input = null;
        }
        catch ( Exception e ){}

        // Returns null if any step failed; a chunkIndex outside the count yields an empty array.
        return data;
    }
}
