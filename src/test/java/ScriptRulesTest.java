/*
 * Checks the event-script interpreter in three ways. Conditions go straight to
 * EventScript.evalCondition. Expressions and blocks are compiled from lines and then stepped.
 * Results are read back from Config.eventFlags and Config.tempValue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event script language: conditions, expressions and the if, loop and sync blocks, run by the
 * game's own EventScript on flags 290 and up, which no shipped scene uses.
 */
public class ScriptRulesTest {

	@BeforeClass
	public static void title() {
		// Brings the game to its title screen once, before any test, so that the script tests run
		// inside a started game.
		Player.toTitle();
	}

	@Test
	public void conditionsGroupToTheRightAndNegateWithLeadingBangs() {
		Config.eventFlags[290] = 5;
		// Grouped from the right, this reads 2>1 @ (1=1&1=2), so the false right-hand pair does
		// not sink the true left side.
		assertTrue(EventScript.evalCondition("2>1@1=1&1=2"));
		assertFalse(EventScript.evalCondition("!(1=1&event[290]=5)"));
		assertFalse(EventScript.evalCondition("!!(1=2)"));
		assertTrue(EventScript.evalCondition("(3~4)&(event[290]<6)"));
		assertTrue(EventScript.evalCondition("!false"));
	}

	@Test
	public void expressionsGroupToTheRightAndACaretNegates() {
		// Grouped from the right, 10-2-3 is 10-(2-3) = 11. The caret negates only the operand
		// right after it: ^4+3 is -4+3 = -1, and ^(2+3)*2 is -5*2 = -10.
		run("set event[291],10-2-3", "set event[292],^(2+3)*2", "set event[288],^4+3", "set temp,7%4");
		assertEquals(11, Config.eventFlags[291]);
		assertEquals(-10, Config.eventFlags[292]);
		assertEquals(-1, Config.eventFlags[288]);
		assertEquals(3, Config.tempValue);
	}

	@Test
	public void ifRunsOneBranchAndElseTheOther() {
		Config.eventFlags[293] = 1;
		run("if event[293]=2", "set event[294],1", "else", "set event[295],1", "endIf",
				"if event[293]=1", "set event[296],1", "else", "set event[297],1", "endIf");
		assertEquals(0, Config.eventFlags[294]);
		assertEquals(1, Config.eventFlags[295]);
		assertEquals(1, Config.eventFlags[296]);
		assertEquals(0, Config.eventFlags[297]);
	}

	@Test
	public void aLoopRepeatsWhileItsConditionHoldsAndASyncBlockRunsAllAtOnce() {
		EventScript script = script("loop event[298]<3", "set event[298],event[298]+1", "endLoop",
				"sync", "set event[299],1", "set event[289],1", "endSync");
		// The loop stops as soon as event[299] is set. Event[289] being 1 then proves that both
		// sets of the sync block ran in that same step. The cap of 100 steps keeps a script that
		// never ends from hanging the test.
		for (int i = 0; i < 100 && Config.eventFlags[299] == 0; i++) {
			script.stepAndCheckEnd();
		}
		assertEquals(3, Config.eventFlags[298]);
		assertEquals(1, Config.eventFlags[289]);
	}

	private static EventScript script(String... lines) {
		EventScript script = new EventScript();
		for (String line : lines) {
			// Each line is given the same "1. " prefix before parsing, and compileScript runs only
			// after all lines are in.
			script.parseLine("1. " + line);
		}
		script.compileScript();
		return script;
	}

	private static void run(String... lines) {
		EventScript script = script(lines);
		// The empty body steps until stepAndCheckEnd reports the end, capped at 100 steps.
		for (int i = 0; i < 100 && !script.stepAndCheckEnd(); i++) {
		}
	}
}
