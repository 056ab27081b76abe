/*
 * Checks ProblemGenerator's rules on grids that populatePage fills. Every problem must stay in its
 * operation's top, bottom and answer ranges. Division must be exact, and layouts must follow each
 * operation's horizontal and vertical flags. Doubles-only must give equal operands,
 * generateProblems must find each possible problem exactly once, and an operation whose ranges
 * allow no problem must be refused. The generator's static random is seeded once for the class, so
 * a run of these tests in the same order produces the same grids.
 */
package com.ixmetia.mathemania.problems;

import static org.junit.Assert.*;

import com.ixmetia.mathemania.SwingTestSupport;
import com.ixmetia.mathemania.model.MathProblem;
import com.ixmetia.mathemania.model.SheetSettings;
import com.ixmetia.mathemania.model.SheetSettings.Operation;
import com.ixmetia.mathemania.model.SheetSettings.OperationSettings;

import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of problem generation. */
public class ProblemGeneratorTest {
	@BeforeClass
	public static void setUpClass() throws Exception {
		SwingTestSupport.application();
		// All tests share this one Random, so with the fixed seed a failing grid can be
		// reproduced.
		ProblemGenerator.random = new Random(7);
	}

	private static SheetSettings settings(int across, int down) {
		SheetSettings settings = new SheetSettings();
		settings.restoreDefaults();
		settings.setProblemsAcross(across);
		settings.setProblemsDown(down);
		return settings;
	}

	private static MathProblem[][] populate(SheetSettings settings) {
		// The grid is indexed [row][column]: the outer size is the number of problems down, the
		// inner the number across.
		MathProblem[][] grid = new MathProblem[settings.getProblemsDown()][settings.getProblemsAcross()];
		ProblemGenerator.populatePage(settings, grid);
		return grid;
	}

	@Test
	public void everyProblemStaysInItsRangesWithExactDivisionAndItsLayout() {
		// 10 across by 8 down gives 80 problems, enough for every chosen operation and both
		// multiplication layouts to turn up.
		SheetSettings settings = settings(10, 8);
		for (Operation op : Operation.values()) {
			settings.getOperations().add(op);
		}
		// These ranges include negative and zero bounds, so the range checks also cover such
		// operands; a division with a zero bottom would make the modulo check below throw
		// ArithmeticException.
		settings.getOperationSettings().put(Operation.ADDITION, new OperationSettings(-5, 5, 3, 12, 0, 10));
		settings.getOperationSettings().get(Operation.ADDITION).setHorizontalProblems(true);
		settings.getOperationSettings().get(Operation.ADDITION).setVerticalProblems(false);
		// Addition becomes horizontal only and multiplication gains horizontal on top of its
		// defaults; subtraction and division keep defaults, which the check below expects to be
		// vertical.
		settings.getOperationSettings().get(Operation.MULTIPLICATION).setHorizontalProblems(true);
		settings.getOperationSettings().put(Operation.DIVISION, new OperationSettings(0, 60, -4, 6, 2, 9));

		boolean[] multiplicationLayouts = new boolean[2];
		for (MathProblem[] row : populate(settings)) {
			for (MathProblem problem : row) {
				OperationSettings range = settings.getOperationSettings().get(problem.getOperation());
				assertTrue(problem.toString(), problem.getTop() >= range.getMinTop() && problem.getTop() <= range.getMaxTop());
				assertTrue(problem.toString(), problem.getBottom() >= range.getMinBottom() && problem.getBottom() <= range.getMaxBottom());
				assertTrue(problem.toString(), problem.getAnswer() >= range.getMinAnswer() && problem.getAnswer() <= range.getMaxAnswer());
				if (problem.getOperation() == Operation.DIVISION) {
					// Exact division: the top is a whole multiple of the bottom.
					assertEquals(problem.toString(), 0, problem.getTop() % problem.getBottom());
				}
				if (problem.getOperation() == Operation.MULTIPLICATION) {
					multiplicationLayouts[problem.isHorizontal() ? 1 : 0] = true;
				} else {
					// Apart from multiplication, the layout is fixed: horizontal for addition,
					// vertical for the rest.
					assertEquals(problem.toString(), problem.getOperation() == Operation.ADDITION, problem.isHorizontal());
				}
			}
		}
		// Both slots set means that at least one horizontal and one vertical multiplication came
		// out.
		assertTrue(multiplicationLayouts[0] && multiplicationLayouts[1]);
	}

	@Test
	public void doublesOnlyGivesDoubles() {
		SheetSettings settings = settings(4, 4);
		settings.getOperations().add(Operation.MULTIPLICATION);
		// Every multiplication must then have equal factors, and under the default multiplication
		// settings the test expects every answer to be at most 50.
		settings.getOperationSettings().get(Operation.MULTIPLICATION).setDoublesOnly(true);
		for (MathProblem[] row : populate(settings)) {
			for (MathProblem problem : row) {
				assertEquals(problem.getTop(), problem.getBottom());
				assertTrue(problem.getAnswer() <= 50);
			}
		}
	}

	@Test
	public void generationFindsEveryPossibleProblemOnceAndNoneWhereNoneExists() {
		OperationSettings range = new OperationSettings(0, 12, 1, 6, 0, 4);
		// Counts the possible problems by brute force, then asks for up to 1000; fewer exist, so
		// all of them must come back, and the set of the same size shows none was repeated.
		int possible = ProblemGenerator.countPossibleProblemsBruteForce(Operation.DIVISION, range);
		List<MathProblem> problems = ProblemGenerator.generateProblems(Operation.DIVISION, range, 1000, 0);
		assertEquals(possible, problems.size());
		assertEquals(possible, new HashSet<MathProblem>(problems).size());

		// Each operand range holds one value, 7 and 2; 7 is no multiple of 2, so division has no
		// problem, while addition gives 9, inside 0 to 20.
		OperationSettings none = new OperationSettings(7, 7, 2, 2, 0, 20);
		assertFalse(ProblemGenerator.doesProduceProblems(Operation.DIVISION, none));
		assertTrue(ProblemGenerator.doesProduceProblems(Operation.ADDITION, none));
		SheetSettings settings = settings(2, 2);
		settings.getOperations().add(Operation.DIVISION);
		settings.getOperationSettings().put(Operation.DIVISION, none);
		// populatePage refuses an operation whose settings yield no problem with an
		// IllegalArgumentException instead of filling the grid.
		try {
			populate(settings);
			fail();
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("Cannot have zero problems for"));
		}
	}

	@Test
	public void operationsComputeTheirAnswers() {
		assertEquals(12, Operation.ADDITION.perform(5, 7));
		// Subtraction may go negative: 5 - 7 = -2.
		assertEquals(-2, Operation.SUBTRACTION.perform(5, 7));
		assertEquals(35, Operation.MULTIPLICATION.perform(5, 7));
		assertEquals(4, Operation.DIVISION.perform(8, 2));
		// With false the division need not be exact: 7 and 2 give 4, while the two-argument form
		// below refuses 7 and 2, and a zero divisor still throws ArithmeticException.
		assertEquals(4, Operation.DIVISION.perform(7, 2, false));
		try {
			Operation.DIVISION.perform(7, 2);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			Operation.DIVISION.perform(7, 0, false);
			fail();
		} catch (ArithmeticException expected) {
		}
		assertEquals(Operation.MULTIPLICATION, Operation.DIVISION.inverseOp());
	}
}
