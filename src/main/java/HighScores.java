import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

 /**
  * 
  * Методы данного класса используют 2 стандартных способа сохранения 
  * данных в j2me:
  * (1) Через RMS
  * (2) Через static readScore и static saveScore
  *
  */
public final class HighScores {
	/**
	 * (1)
	 */
	public RecordStore store = null;            // a record store of highscores - список рекордов
    /**
     * Once this many records exist, saveEntry replaces the lowest score. Below it, isHighScore
     * always returns true.
     */
    public int maxRecords = 5;                  // the maximum number of highscores to keep - максимальное кол-во рекордов для записи
    public String storeName = "MediaMobile_IJumpers_score";
	
	
	/**
	 * 
	 */
	public HighScores(GameMIDlet midlet) {
		// And open up the record store.
        try {
            // Passing true creates the store if it is absent. If opening fails, store stays null
            // and each later store call throws inside its try.
            store = RecordStore.openRecordStore(storeName, true);
        }
        catch(Exception e) {
        }
	}
	
	
	public final void drawScores(Graphics g) {
	ScoreEntry[] scores = null;
    // Row i is drawn at y = 18 * i + 42, so the third row (i = 2) sits at 78, anchored at its
    // bottom.
    int fontHeight = 18;                    // The y-size of each line
	
	
	    // Load the high scores off the FileSystem.
        if((scores = loadScores()) != null) {
            // Draw the scores.
            int limit = scores.length - 1;
			
			// Сортировка данных
			for(int x = 0; x < limit; x++) {
                // This is a selection sort with the highest score first. For example, 30, 90, 50
                // becomes 90, 50, 30.
                int highest = x;
                for(int i = x + 1; i < scores.length; i++) {
                    if(scores[highest].score < scores[i].score) {
                        highest = i;
                    }
                }
                if (highest != x) {
                    ScoreEntry temp = scores[x];
                    scores[x] = scores[highest];
                    scores[highest] = temp;
                    }
                }
			
			
            for(int i = 0; i < scores.length; i++) {
				int y = fontHeight * i + 42;
                String scoreString = "" + scores[i].score, nameString = scores[i].name;
				// draw the names
				g.setColor(255,255,255);
				// Text is centred on x = 64 because of HCENTER.
				BitmapFont.drawString(nameString + " - " + scoreString, 64, y, Graphics.BOTTOM|Graphics.HCENTER);
				
			}
        }
	}
	
	
	private ScoreEntry[] loadScores() {
	RecordEnumeration recordEnum = null;
    ScoreEntry[] scores = null;                 // an array of scores to return
	
	    // Get an enumeration of highscores.
        try {
            recordEnum = store.enumerateRecords(null, null, false);
            
			// If there's no records, create a default score.
            if(recordEnum.numRecords() == 0) {
                // An empty store is seeded with one default entry scoring 100.
                byte[] buf = encodeEntry(100, "Игрок ");
                saveEntry(buf);
                recordEnum = store.enumerateRecords(null, null, false);
            }

            // And allocate the scores array to hold all the records.
            scores = new ScoreEntry[recordEnum.numRecords()];
        }
        catch(Exception e) {}

        // A record that fails to decode ends the read loop, and the entries read before it are
        // kept.
        try {
            // Read in the Entries
            int i = 0;
            while(recordEnum.hasNextElement()) {
                ByteArrayInputStream bis = new ByteArrayInputStream(recordEnum.nextRecord());
                DataInputStream dis = new DataInputStream(bis);

                // Each record holds an int score followed by a UTF name, in the layout written by
                // encodeEntry.
                scores[i++] = new ScoreEntry(this, dis.readInt(), dis.readUTF());
            }
        }
        catch(Exception e) {
        }


        // Bubble sort the whole lot, highest score first - сортировка пузырьком
        for(int x = 0; x < scores.length; x++) {
            // Each pass moves the lower score rightwards, so the array comes back highest first.
            for(int y = 0; y < (scores.length - 1); y++) {
                if(scores[y].score < scores[y + 1].score) {
                    ScoreEntry temp = scores[y];
                    scores[y] = scores[y + 1];
                    scores[y + 1] = temp;
                }
            }
        }

		
	
	return scores;
	}
	
	   /**
     * Is a score a highscore? Returns true if yes.
     * @param score The score to check.
     */
    public final boolean isHighScore(int score) {
        RecordEnumeration recordEnum = null;

        try {
            recordEnum = store.enumerateRecords(null, null, false);

            // If there isn't any records or we're less than maxRecords
            // it is a highscore.
            if(recordEnum.numRecords() < maxRecords) return true;

            // Otherwise iterate the records and find one we're better than.
            while(recordEnum.hasNextElement()) {
                ByteArrayInputStream bis = new ByteArrayInputStream(recordEnum.nextRecord());
                DataInputStream dis = new DataInputStream(bis);

                int theScore = dis.readInt();
                // Beating any stored score is enough, because saveEntry then replaces the lowest
                // one.
                if(score > theScore) return true;
            }
        }
        catch(Exception e) {
            return false;          // Return false if there is an error
        }

        return false;
    }
	
	
    // Given a score and a name, encode it into a byte array.
    public static byte[] encodeEntry(int score, String name) {
        byte[] buf = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // The layout is a 4-byte score, then a length-prefixed UTF name. Readers take the int
            // first. The method returns null if writing fails.
            dos.writeInt(score);
            dos.writeUTF(name);
            buf = bos.toByteArray();
        }
        catch(Exception e){
        }
        return buf;
    }
    
	
	/**
     * Save an entry in byte format to the store of high scores.
     * Once the store is full, the entry replaces the lowest score.
     */
    public final void saveEntry(byte[] buf) {
        try {
            // Enumerate the records.
            RecordEnumeration re = store.enumerateRecords(null, null, false);

            // If we have lower than the maximum amount of records, just continue to add.
            if(re.numRecords() < maxRecords) {
                store.addRecord(buf, 0, buf.length);
            }
            // Otherwise find the lowest score and replace it.
            else {
                // Find the lowest scoring entry.
                int lowestRecord = re.nextRecordId();
                ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord(lowestRecord));
                DataInputStream dis = new DataInputStream(bis);
                int lowestScore = dis.readInt();

                // Go through the records and find the lowest
                while(re.hasNextElement()) {
                    int nextId = re.nextRecordId();
                    bis = new ByteArrayInputStream(store.getRecord(nextId));
                    dis = new DataInputStream(bis);

                    int recordScore;
                    if((recordScore = dis.readInt()) < lowestScore) {
                        lowestScore = recordScore;
                        lowestRecord = nextId;
                    }
                }

                // Deleting and then adding gives the new entry a fresh record id instead of
                // reusing the old one.
                store.deleteRecord(lowestRecord);
                store.addRecord(buf, 0, buf.length);
			}
        }
        catch(Exception e) {}
    }
	
	/**
	 * 
	 * Алтернативная реализация методов сохранения и считывания данных, 
	 * используемьных сохранения рекордов игры
	 * 
	 */
	
	public static int saveScore(int score, String recordStoreName, int n) {
		
    // This uses its own store, named by recordStoreName, holding one int per record.
    RecordStore r = null;           // a handle on the game record store


	   
	    try {
            r = RecordStore.openRecordStore(recordStoreName, true);

            // Encode the data for storing.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(score);

            byte[] data = baos.toByteArray();
            

            // Add a record if there are fewer than n.
            if(r.getNumRecords() < n) {
                r.addRecord(data, 0, data.length);
			}
        
		    else //У нас есть данный рекорд? - запивываем
                    r.setRecord(n, data, 0, data.length);
			

            // The store is closed only when every step above succeeded.
            r.closeRecordStore();
        }
        catch(Exception e) {}
		
	// The score passed in is returned unchanged, whether or not the save worked.
	return score;
	}
	
	
	public static int readScore(String recordStoreName, int n) {
	int result = -1;             // the score to return
	RecordStore r = null;        // a handle on the game record store 
	   
	    
	    try {
            
		    r = RecordStore.openRecordStore(recordStoreName, true);

            // An empty store returns -1, the same value as any failure.
            if(r.getNumRecords() == 0) {
                r.closeRecordStore();
                return -1;
            }

			
			
            // Get the data.

            // n is a record id, and RMS ids start at 1.
            byte[] data = r.getRecord(n);
			

            // Read the data out.
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            result = dis.readInt();

            r.closeRecordStore();
        }
        catch(Exception e) {}
		
	return result;
	}

	
	
}
/* End of class HighScores */
