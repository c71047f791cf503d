/**
 * Sample content for new game and the map: the heroes (g.bin), the two maps and their tile set,
 * people, missions, scene scripts and dialogs (file 1), portraits and story pictures.
 */
import java.io.IOException;

public class MapContent extends Resources {

	static void write() throws IOException {
		heroes();
		art();
	}

	/**
	 * g.bin: per hero: image and sprite slot, basic attack skill, two unused shorts, level,
	 * max HP, max MP, attack, agility, luck, magic, resist, accuracy, the item types of the
	 * four equipment slots, four default and four worn equipment ids (-1 = the default),
	 * skill count and HERO_SKILL_ROWS x (skill id, level learnt).
	 */
	static void heroes() throws IOException {
		Out o = new Out().s(HEROES, 52 + 4 * HERO_SKILL_ROWS);
		o.s(0, 1, 1, 0, 0, 0).b(1).i(120).s(20, 12, 8, 5, 4, 6, 9).b(0, 3, 5, 7)
				.s(0, 2, 4, 6).s(-1, -1, -1, -1).b(1).s(0, 1, 2, 3, -1, -1, -1, -1);
		o.s(0, 2, 2, 0, 0, 0).b(1).i(90).s(40, 8, 6, 7, 12, 8, 7).b(1, 4, 6, 7)
				.s(1, 3, 5, 6).s(-1, -1, -1, -1).b(2).s(1, 1, 2, 1, 3, 3, -1, -1);
		save("bin/g.bin", o.bytes());
	}

	static void art() throws IOException {
		png("mg/1.png", 32, 16);
		sprite(1, 16, 24, 12);
		sprite(2, 16, 24, 12);
		for (int id = 10; id <= 19; id++) sprite(id, 16, 24, 12);
		sprite(398, 8, 8, 1);
		sprite(399, 12, 12, 8);
		pngs("wm", 24, 11, 1, 3, 4);
		for (int id = 0; id < 10; id++) png("h/" + id + ".png", 86, 130);
	}
}
