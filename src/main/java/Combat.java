// static combat formulas
public class Combat
{
	static final byte[][] rateTable = new byte[][] {
			{ 0, 1, 0, 0, 0, 0 },  // attack and defense
			{ 0, 0, 1, 0, 0, 0 },
			{ 0, 0, 0, 1, 0, 0 },  // magic
			{ 0, 0, 0, 0, 1, 0 },  // critical
			{ 0, 0, 0, 0, 0, 1 },  // spirit
			}; 
	
	/**
	 * The damage formulas divide by 40000. With an entry of 10, no critical, an unblocked target
	 * and a random term of 100, the factor is 10*20*2*100/40000 = 1, so damage equals the
	 * attack-defense difference.
	 */
	static final byte[][] typeMatrix = new byte[][] {
			{ 10, 10, 10, 10, 10, 10 },  // [target element][attacker element]
			{ 10, 10, 6, 10, 15, 10 },
			{ 10, 15, 10, 10, 10, 6 },
			{ 10, 10, 10, 10, 6, 15 },
			{ 10, 6, 10, 15, 10, 10 },
			{ 10, 10, 15, 6, 10, 10 }
			};
	public static boolean rollCritical(Stats attacker)
	{
		return MainCanvas.randomInt(0, 99) <= attacker.criticalRate;
	}
	public static boolean rollEvade(Stats attacker, Stats target)
	{
		// Returns true when the roll exceeds the threshold. With equal speeds the threshold is 60
		// + 35 = 95, so only rolls above 95 return true.
		return MainCanvas.randomInt(0, 99) > attacker.speed * 120 / (attacker.speed + target.speed) + 35;
	}
	public static int baseAttack(Stats attacker)
	{
		// Integer math in tenths and percent. For example, attack 50, table entry 0, attackBoost
		// 20 gives 50*10*120/1000 = 60.
		return attacker.attack * (10 + rateTable[0][attacker.element] * attacker.elementLevel) * (100 + attacker.attackBoost) / 1000;
	}
	public static int baseMagic(Stats attacker)
	{
		return attacker.magicPower * (10 + rateTable[2][attacker.element] * attacker.elementLevel) * (100 + attacker.attackBoost) / 1000;
	}
	public static int baseDefense(Stats target)
	{
		// Uses defenseBoost, not attackBoost, for the percentage.
		return target.defense * (10 + rateTable[0][target.element] * target.elementLevel) * (100 + target.defenseBoost) / 1000;
	}
	public static int magicDefense(Stats target)
	{
		return target.spirit * (10 + rateTable[4][target.element] * target.elementLevel) * (100 + target.defenseBoost) / 1000;
	}
	public static int damage(Stats attacker, Stats target, boolean critical){
		// A critical hit multiplies by 3*(10 + entry*elementLevel) instead of 20, so entry 0 makes
		// it 1.5x. A blocking target takes half. Math.max floors every result at 1, even when
		// defense exceeds attack.
		return Math.max(1, (baseAttack(attacker) - baseDefense(target)) * typeMatrix[target.element][attacker.element] * ((critical) ? (3 * (10 + rateTable[3][attacker.element] * attacker.elementLevel)) : (20))
				* (target.blocking ? 1 : 2) * (90 + MainCanvas.randomInt(0, 20)) / 40000);
	}
	public static int magicDamage(Stats attacker, Stats target, int power, boolean critical)
	{
		// The skill power is added before magic defense is subtracted, so a strong spell can
		// exceed defense where baseMagic alone would not.
		return Math.max(1, (power + baseMagic(attacker) - magicDefense(target)) * typeMatrix[target.element][attacker.element] * ((critical) ? (3 * (10 + rateTable[3][attacker.element] * attacker.elementLevel)) : (20))
				* (target.blocking ? 1 : 2) * (90 + MainCanvas.randomInt(0, 20)) / 40000);
	}
	public static int damageWithBonus(Stats attacker, Stats target, int power, boolean critical)
	{
		return Math.max(1, (power + baseAttack(attacker) - baseDefense(target)) * typeMatrix[target.element][attacker.element] * ((critical) ? (3 * (10 + rateTable[3][attacker.element] * attacker.elementLevel)) : (20))
				* (target.blocking ? 1 : 2) * (90 + MainCanvas.randomInt(0, 20)) / 40000);
	}
	public static int healAmount(Stats caster, int power)
	{
		// No defense or element matrix applies. For example, baseMagic 30 and a random term of 10
		// give 30*10*100/100 = 300 plus power.
		return power + 10 * baseMagic(caster) * (90 + MainCanvas.randomInt(0, 20)) / 100;
	}
	/**
	 * Every entry is cast to Monster, so enemies must hold Monster instances. An empty array
	 * yields 1.
	 */
	public static int battleExp(Stats[] enemies, Stats leader)
	{
		int power = 0, scaledExp = 0;
		for (int v = 0; v < enemies.length; v++)
		{
			// Each enemy level above the leader adds 15 percent. The next line clamps the result
			// between expValue/10 and 1.5x expValue. With expValue 100: +2 levels gives 130, +5 is
			// capped at 150, and -10 gives -50, raised to 10.
			scaledExp = ((Monster)enemies[v]).expValue * (100 + 15 * (enemies[v].level - leader.level)) / 100;
			power += Math.max(((Monster)enemies[v]).expValue / 10, Math.min(((Monster)enemies[v]).expValue * 150 / 100, scaledExp));
		}
		return Math.max(power, 1);
	}
	/**
	 * Consumes experience level by level and returns the number of levels gained without changing
	 * hero.level. For example, typeId 0 at level 1 with 140 exp spends 50 and then 70, leaves 20,
	 * returns 2 and sets nextLevelExp to 80.
	 */
	public static int levelUp(Stats hero)
	{
		int level = hero.level;
		while (true)
		{
			int needed;
			if (level == 1)
			{
				needed = 50;
				hero.nextLevelExp = 50;
			}
			else
			{
				// At level 3 this is (100+60)/2 = 80 for typeId 0 and (110+60)/2 = 85 otherwise.
				hero.nextLevelExp = needed = (((hero.typeId == 0) ? 100 : 110) + 20 * level) / 2;
			}
			if (hero.experience < needed)
			{
				return level - hero.level;
			}
			level++;
			hero.experience -= needed;
		}
	}
	public static boolean rollEscape(Stats[] heroes, Stats[] enemies)
	{// compares the highest living party and enemy levels
		int roll = MainCanvas.randomInt(1, 100), partyLvl = 0, enemyLevel = 0;
		for (int v = 0; v < heroes.length; v++)
		{
			if (!heroes[v].alive)
			{
				continue;
			}
			partyLvl = Math.max(partyLvl, heroes[v].level);
		}
		for (int v = 0; v < enemies.length; v++)
		{
			if (!enemies[v].alive)
			{
				continue;
			}
			enemyLevel = Math.max(enemyLevel, enemies[v].level);
		}
		// Equal top levels give a threshold of 20. Each level of lead adds 2. If all members of a
		// side are dead, that side's level counts as 0.
		return roll <= (partyLvl - enemyLevel) * 2 + 20;
	}
	public static int poisonDamage(short base, Stats target)
	{
		// For example, maxHp 1000 adds 20 to base.
		return base + target.maxHp / 50;
	}
}
