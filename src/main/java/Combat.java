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
	
	static final byte[][] typeMatrix = new byte[][] {
			{ 10, 10, 10, 10, 10, 10 },  // [target element][attacker element]
			{ 10, 10, 6, 10, 15, 10 },
			{ 10, 15, 10, 10, 10, 6 },
			{ 10, 10, 10, 10, 6, 15 },
			{ 10, 6, 10, 15, 10, 10 },
			{ 10, 10, 15, 6, 10, 10 }
			};
	public static boolean rollHit(Stats attacker)
	{
		return MainCanvas.randomInt(0, 99) <= attacker.accuracy;
	}
	public static boolean rollFlee(Stats fleeer, Stats attacker)
	{
		return MainCanvas.randomInt(0, 99) > fleeer.resist * 120 / (fleeer.resist + attacker.resist) + 35;
	}
	public static int baseAttack(Stats attacker)
	{
		return attacker.attack * (10 + rateTable[0][attacker.hitFlash] * attacker.stepCount) * (100 + attacker.kills) / 1000;
	}
	public static int baseMagic(Stats attacker)
	{
		return attacker.luck * (10 + rateTable[2][attacker.hitFlash] * attacker.stepCount) * (100 + attacker.kills) / 1000;
	}
	public static int baseDefense(Stats target)
	{
		return target.agility * (10 + rateTable[0][target.hitFlash] * target.stepCount) * (100 + target.deaths) / 1000;
	}
	public static int magicDefense(Stats target)
	{
		return target.magic * (10 + rateTable[4][target.hitFlash] * target.stepCount) * (100 + target.deaths) / 1000;
	}
	public static int damage(Stats attacker, Stats target, boolean critical){
		return Math.max(1, (baseAttack(attacker) - baseDefense(target)) * typeMatrix[target.hitFlash][attacker.hitFlash] * ((critical) ? (3 * (10 + rateTable[3][attacker.hitFlash] * attacker.stepCount)) : (20))
				* (target.blocking ? 1 : 2) * (90 + MainCanvas.randomInt(0, 20)) / 40000);
	}
	public static int magicDamage(Stats attacker, Stats target, int power, boolean critical)
	{
		return Math.max(1, (power + baseMagic(attacker) - magicDefense(target)) * typeMatrix[target.hitFlash][attacker.hitFlash] * ((critical) ? (3 * (10 + rateTable[3][attacker.hitFlash] * attacker.stepCount)) : (20))
				* (target.blocking ? 1 : 2) * (90 + MainCanvas.randomInt(0, 20)) / 40000);
	}
	public static int damageWithBonus(Stats attacker, Stats target, int power, boolean critical)
	{
		return Math.max(1, (power + baseAttack(attacker) - baseDefense(target)) * typeMatrix[target.hitFlash][attacker.hitFlash] * ((critical) ? (3 * (10 + rateTable[3][attacker.hitFlash] * attacker.stepCount)) : (20))
				* (target.blocking ? 1 : 2) * (90 + MainCanvas.randomInt(0, 20)) / 40000);
	}
	public static int healAmount(Stats caster, int power)
	{
		return power + 10 * baseMagic(caster) * (90 + MainCanvas.randomInt(0, 20)) / 100;
	}
	public static int groupPower(Stats[] enemies, Stats party)
	{
		int power = 0, z = 0;
		for (int v = 0; ((v >= enemies.length) ? false : true); v++)
		{
			z = ((Monster)enemies[v]).hpBonus * (100 + 15 * (enemies[v].ageTicks - party.ageTicks)) / 100;
			power += Math.max(((Monster)enemies[v]).hpBonus / 10, Math.min(((Monster)enemies[v]).hpBonus * 150 / 100, z));
		}
		return Math.max(power, 1);
	}
	public static int levelUp(Stats p)
	{
		int levelsAdvanced = 0, c = p.ageTicks;
		while (true)
		{
			int needed;
			if (c == 1)
			{
				needed = 50;
				p.maxDamage = 50;
			}
			else
			{
				p.maxDamage = needed = (((p.typeId == 0) ? 100 : 110) + 20 * c) / 2;
			}
			if (p.minDamage < needed)
			{
				levelsAdvanced = c - p.ageTicks;
				return levelsAdvanced;
			}
			c++;
			p.minDamage -= needed;
		}
	}
	public static boolean initiativeCheck(Stats[] heroes, Stats[] enemies)
	{// compares the highest living party and enemy levels
		int val = MainCanvas.randomInt(1, 100), partyLvl = 0, enmLvl = 0;
		for (int v = 0; ((v >= heroes.length) ? false : true); v++)
		{
			if (!heroes[v].alive)
			{
				continue;
			}
			partyLvl = Math.max(partyLvl, heroes[v].ageTicks);
		}
		for (int v = 0; ((v >= enemies.length) ? false : true); v++)
		{
			if (!enemies[v].alive)
			{
				continue;
			}
			enmLvl = Math.max(enmLvl, enemies[v].ageTicks);
		}
		return val <= (partyLvl - enmLvl) * 2 + 20;
	}
	public static int applyLuck(short base, Stats stats)
	{
		return base + stats.maxHp / 50;
	}
}
