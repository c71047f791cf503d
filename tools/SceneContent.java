/** Sample content for scene scripts and map changes: every script command, the second map, story pictures. */
import java.io.IOException;

public class SceneContent extends Resources {

	/** Person types: the monk (talk: the show, scene 0) and the wisps roaming map 2. */
	static final int MONK = 4, WISP = 5;
	/** The monk stands on map 1 at row 7, col 14; a wall at col 16, rows 4-9, makes his path go round. */
	static final int MONK_ROW = 7, MONK_COL = 14;
	/**
	 * The gate on map 1 (mission 6, active from the start) and the way back on map 2 (mission 7, armed
	 * by the gate's result): area triggers at (col, row); each box reaches one tile round its tile.
	 */
	static final int GATE_COL = 21, GATE_ROW = 12, BACK_COL = 7, BACK_ROW = 18;
	/** Where the warps put the hero: map 2 row 15 col 7 facing up; map 1 row 10 col 20 facing left. */
	static final int ARRIVE_TILE = 15 * 15 + 7, ARRIVE_FACING = 0, RETURN_TILE = 10 * 24 + 20, RETURN_FACING = 3;
	/** Script file 5: scenes and dialogs. */
	static final int FILE = 5;

	static void write() throws IOException {
		people();
		maps();
		missions();
		scenes();
		dialogs();
		art();
	}

	static void people() {
		PEOPLE[MONK] = new Person(12, 0, FILE);
		Person wisp = new Person(13, -1, FILE);
		wisp.talk = 0;
		wisp.width = wisp.height = 3;
		wisp.mode = 1;
		wisp.params = new int[] {2, -1, -1};
		PEOPLE[WISP] = wisp;
	}

	/** /man/3.npc: map 2's people once the way back is armed (mission 7's override): the same walls, the wisps gone. */
	static void shore() throws IOException {
		Out n = new Out();
		java.util.List<int[]> blocked = new java.util.ArrayList<>();
		for (int r = 0; r < MAP2.rows; r++) for (int c = 0; c < MAP2.cols; c++) if (MAP2.tiles[r][c] == 1) blocked.add(new int[] {r, c});
		n.s(blocked.size());
		for (int[] b : blocked) n.b(b[0], b[1]);
		n.s(0);
		save("man/3.npc", n.bytes());
	}

	static void maps() throws IOException {
		MAP1.person(MONK, MONK_ROW, MONK_COL);
		for (int r = 4; r <= 9; r++) MAP1.wall(r, 16);
		MAP2.person(WISP, 4, 7);
		for (int c = 3; c <= 11; c++) if (c != 7) MAP2.wall(10, c);
		shore();
	}

	static void missions() {
		Mission gate = new Mission();
		gate.title = "The gate";
		gate.text = "A gate east of the monk.";
		gate.active = 1;
		gate.triggers = new int[][] {{1, 1, GATE_COL, GATE_ROW, 1, 1}};
		gate.scene = 1;
		gate.file = FILE;
		gate.results = new int[][] {{6, -1, FILE}, {7, -1, FILE}};   // repeatable; arms the way back
		MISSION[6] = gate;
		Mission back = new Mission();
		back.title = "The way back";
		back.text = "The path home.";
		back.overrides = new int[][] {{2, 3}};                           // from now on map 2 takes its people from 3.npc
		back.triggers = new int[][] {{1, 2, BACK_COL, BACK_ROW, 1, 1}};
		back.scene = 2;
		back.file = FILE;
		back.results = new int[][] {{7, -1, FILE}};
		MISSION[7] = back;
	}

	static void scenes() throws IOException {
		// scene 0, the monk's show (talk to him)
		Script s = scene(FILE, 0);
		s.cmd(9, false).s(0).b(FILE);                                         // dialog 0
		s.cmd(0, false).b(1).s(MONK).b(2, 2, -1).s(-1).b(-1, 0);               // monk walks 2 tiles down
		s.cmd(22, false).b(1).s(MONK).b(3).s(2);                               // emote 2 (399 seq 2), twice
		s.cmd(1, false).b(1).s(MONK).s(5 * 24 + 18).b(3);                      // path round the wall to row 5 col 18, face left
		s.cmd(4, false).b(1).s(MONK).z(false);                                 // hide the monk
		s.cmd(12, false).b(2, 4).s(10);                                        // pan down 40 px
		s.cmd(12, false).b(0, 4).s(10);                                        // and back up
		s.cmd(2, false).b(1).s(MONK).s(MONK_ROW * 24 + MONK_COL).b(2).s(1).b(0, 0).z(true); // monk back home, anim 2 once
		s.cmd(3, false).s(1);                                                  // Lia appears at the hero
		s.cmd(2, false).b(0).s(1).s(5 * 24 + 13).b(2).s(1).b(0, 1).z(false);   // Lia placed at row 5 col 13, keeps anim 2
		s.cmd(0, false).b(0).s(1).b(2, 1, -1).s(-1).b(-1, 0);                  // Lia walks 1 tile down
		s.cmd(5, false).s(1);                                                  // control Lia
		s.cmd(8, false).s(1).b(3);                                             // Lia gets status 3
		s.cmd(15, false).z(true).b(3).s(12);                                   // shake and white flash, 12 frames
		s.cmd(16, false).s(MONK_COL, MONK_ROW - 1).s(303, 303).b(0).s(3).b(0); // effect under, above the monk, 3 loops
		s.cmd(25, true).s(7, 9).s(304, 304).b(1).s(4).b(1);                    // with an effect over the screen, 4 loops
		s.cmd(9, false).s(1).b(FILE);                                          // dialog 1
		s.cmd(5, false).s(0);                                                  // control Aron again
		s.cmd(4, false).b(0).s(1).z(false);                                    // hide Lia (already hidden by the switch)

		// scene 1, the gate (mission 6): story pages, narration, warp to map 2
		s = scene(FILE, 1);
		s.cmd(10, false).s(2).b(0, FILE).z(true).z(true);                      // CG 0 pages, fade in, chained
		s.cmd(10, false).s(3).b(-1, FILE).z(false).z(false);                   // a text-only page
		s.cmd(11, false).s(4).b(FILE);                                         // narration
		s.cmd(14, false).s(2, 2, ARRIVE_TILE).b(ARRIVE_FACING).z(true).z(true); // faded warp to map 2
		s.cmd(26, false).s(WISP).s(0, 1, -1);                                  // the wisps' battle list
		s.cmd(24, false).z(false);                                             // roaming wisps vanish
		s.cmd(11, false).s(5).b(FILE);                                         // narration on map 2

		// scene 2, the way back (mission 7)
		s = scene(FILE, 2);
		s.cmd(14, false).s(1, 1, RETURN_TILE).b(RETURN_FACING).z(false).z(false);
	}

	static void dialogs() {
		dialog(FILE, 0, page(6, 1, 1, MONK, "Watch closely, traveller.", "The world moves for those who wait."));
		dialog(FILE, 1, page(6, 1, 1, MONK, "That is all. Seek the gate east."), page(1, 0, 0, 1, "Lia: I will follow you, Aron."));
		dialog(FILE, 2, page(0, 0, 0, -1, "Long ago the gate was sealed.", "Only the brave passed through."),
				page(0, 0, 0, -1, "The seal is broken now."), page(0, 0, 0, -1, "The far shore waits."));
		dialog(FILE, 3, page(0, 0, 0, -1, "You take a deep breath."));
		dialog(FILE, 4, page(0, 0, 0, -1, "You step through the gate.", "The air turns cold."));
		dialog(FILE, 5, page(0, 0, 0, -1, "The wisps fade away."));
	}

	static void art() throws IOException {
		// the Monk's and the wisp's sprites 12 and 13 are MapContent's people sprites
		sprite(303, 24, 24, 2);
		sprite(304, 32, 32, 2);
		png("CG/0.png", 200, 140);
	}
}
