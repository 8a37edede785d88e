// simple little class for sorting.
public final class ScoreEntry {
			public int score;
			public String name;
				
		/**
		 * main is neither stored nor used. Only score and name are kept.
		 */
		public ScoreEntry(HighScores main,int score, String name) {
            this.score = score;
			this.name = name;
        }
		}
