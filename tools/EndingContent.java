/**
 * Sample content for the pause menu and the ending: the credits, the old king in map 1 (person
 * type 10) whose audience (mission 16) ends the game, and its follow-up mission 17.
 */
import java.io.IOException;

public class EndingContent extends Resources {

	static final String[] CREDITS = {"The end", "Story: the old kingdom", "Heroes: Aron and Lia",
		"Thanks for playing"};

	/**
	 * The king stands at row 27, col 3 (from the start: down, left to the west wall, down to the
	 * keeper's row, right to the keeper, down); talking to him runs mission 16.
	 */
	static final int KING = 10, KING_ROW = 27, KING_COL = 3, N_KING = 10;

	static void write() throws IOException {
		PEOPLE[KING] = new Person(18, 1, 4);
		MAP1.person(KING, KING_ROW, KING_COL);

		// mission 16: the audience; the intro is the king's speech, the result arms mission 17
		// and plays the ending scene
		Mission audience = new Mission();
		audience.title = "The last audience";
		audience.text = "The old king waits in the south hall.";
		audience.listed = 1;
		audience.active = 1;
		audience.triggers = new int[][] {{0, 1, KING, 0, 0, 0}};
		audience.npcMap = 1;
		audience.npcSlot = KING;
		audience.npcAnim = 0;
		audience.scene = 2;
		audience.file = 4;
		audience.results = new int[][] {{17, 0, 4}};
		MISSION[16] = audience;

		// mission 17: armed by the audience; waits for a talk with a person type nobody places
		Mission epilogue = new Mission();
		epilogue.title = "Epilogue";
		epilogue.text = "Peace returns to the kingdom.";
		epilogue.type = 1;
		epilogue.listed = 1;
		epilogue.triggers = new int[][] {{0, 1, 11, 0, 0, 0}};
		MISSION[17] = epilogue;

		// scene 0: the reward, then the ending (credits); scene 1: the king's default words;
		// scene 2: the audience
		Script s = scene(4, 0);
		s.cmd(19, false).b(1).i(500);
		s.cmd(18, false).b(1).s(7).i(3);
		s.cmd(21, false);
		s = scene(4, 1);
		s.cmd(9, false).s(1).b(4);
		s = scene(4, 2);
		s.cmd(9, false).s(0).b(4);

		dialog(4, 0, page(N_KING, 1, 1, KING, "You have saved", "the kingdom. Take this."));
		dialog(4, 1, page(N_KING, 1, 1, KING, "Rest now, hero."));
	}
}
