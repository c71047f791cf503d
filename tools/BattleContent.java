/** Sample content for battles: skills and their stages (sg.bin, sk.bin), monsters. */
import java.io.IOException;

public class BattleContent extends Resources {

	static final String[] MONSTER_NAMES = {"Slime", "Bat", "Wolf"};

	static void write() throws IOException {
		skills();
	}

	// ---------------------------------------------------------------- skills (sg.bin, sk.bin)

	/**
	 * sg.bin: id, target side, scope, stage count, STAGE_ROWS x (sk.bin record, power, formula),
	 * MP cost, buff type (6 none), buff value, buff chance, buff turns.
	 */
	static final Object[][] SKILLS = {
		{"Attack", "A plain blow.", 1, 0, 1, new int[] {0, 0, 0, 0, 0, 0}, 0, 6, 0, 0, 0},
		{"Heal", "Restores HP of one ally.", 0, 0, 1, new int[] {1, 40, 2, 0, 0, 0}, 5, 6, 0, 0, 0},
		{"Fire", "Burns one foe.", 1, 0, 1, new int[] {1, 20, 1, 0, 0, 0}, 4, 6, 0, 0, 0},
		{"Venom", "Poisons one foe.", 1, 0, 1, new int[] {0, 5, 0, 0, 0, 0}, 3, 3, 5, 50, 3},
		{"Bite", "A monster's bite.", 1, 0, 1, new int[] {0, 3, 3, 0, 0, 0}, 0, 6, 0, 0, 0},
	};

	static void skills() throws IOException {
		int rec = 12 + 6 * STAGE_ROWS;
		Out o = new Out().s(SKILLS.length, rec);
		for (int id = 0; id < SKILLS.length; id++) {
			Object[] sk = SKILLS[id];
			Out r = new Out().s(id).b((Integer) sk[2], (Integer) sk[3], (Integer) sk[4]).s((int[]) sk[5]);
			r.s((Integer) sk[6]).b((Integer) sk[7], (Integer) sk[8]).s((Integer) sk[9]).b((Integer) sk[10]);
			o.raw(r.pad(rec).bytes());
		}
		save("bin/sg.bin", o.bytes());

		// sk.bin: stage records: s8 type, s8 has-first-effect, s16 x2 first effect sprite,
		// s8, s16 x2 second effect sprite, s8 x3, then one action byte per hero
		int[][] stages = {
			{0, 0, 302, 302, 0, 302, 302, 0, 0, 0},
			{1, 1, 302, 302, 1, 302, 302, 0, 0, 0},
		};
		rec = 14 + HEROES;
		o = new Out().s(stages.length, rec);
		for (int[] st : stages) {
			Out r = new Out().b(st[0], st[1]).s(st[2], st[3]).b(st[4]).s(st[5], st[6]).b(st[7], st[8], st[9]);
			for (int h = 0; h < HEROES; h++) r.b(6);
			o.raw(r.pad(rec).bytes());
		}
		save("bin/sk.bin", o.bytes());
	}

}
