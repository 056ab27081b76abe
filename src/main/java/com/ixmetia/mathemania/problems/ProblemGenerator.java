package com.ixmetia.mathemania.problems;

import com.ixmetia.mathemania.model.MathProblem;
import com.ixmetia.mathemania.model.SheetSettings;
import com.ixmetia.mathemania.model.SheetSettings.Operation;
import com.ixmetia.mathemania.model.SheetSettings.OperationSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

public class ProblemGenerator {
  /**
   * Balancing rounds used when populating a page.
   */
  private static final int ITERATIONS = 20;
  /**
   * Shared by generation and placement. Replacing it with a seeded Random makes sheets repeatable.
   */
  public static Random random = new Random();

  public static boolean doesProduceProblems(Map<Operation, OperationSettings> settings) {
    // An empty map returns false.
    for (Map.Entry<Operation, OperationSettings> entry : settings.entrySet()) {
      if (doesProduceProblems(entry.getKey(), entry.getValue())) {
        return true;
      }
    }
    return false;
  }

  public static boolean doesProduceProblems(Operation operation, OperationSettings settings) {
    // Asking for one problem is enough, since generation stops after a full scan finds nothing.
    List<MathProblem> problems = generateProblems(operation, settings, 1);
    return problems.size() > 0;
  }

  /**
   * Walks the raw ranges without the answer-derived narrowing, so the cost is the product of the
   * two range sizes. Pairs whose operation throws are not counted.
   */
  public static int countPossibleProblemsBruteForce(Operation operation, OperationSettings settings) {
    int count = 0;
    for (int top = settings.getMinTop(); top <= settings.getMaxTop(); top++) {
      for (int bottom = settings.getMinBottom(); bottom <= settings.getMaxBottom(); bottom++) {
        if (settings.isDoublesOnly() && top != bottom) {
          continue;
        }
        try {
          int answer = operation.perform(top, bottom);
          if (settings.getMinAnswer() <= answer && settings.getMaxAnswer() >= answer) {
            count++;
          }
        } catch (Exception ex) {
          continue;
        }
      }
    }
    return count;
  }

  public static List<MathProblem> generateProblems(Operation operation, OperationSettings settings, int maxProblems,
      int iterations) {
    Logger logger = Logger.getLogger(ProblemGenerator.class);
    List<MathProblem> problems = generateProblems(operation, settings, maxProblems);

    ArrayList<MathProblem> oldProblems = null;
    double oldOverall = Double.MAX_VALUE;

    // An operation with no possible problems has nothing to balance.
    if (problems.size() == 0) {
      return problems;
    }

    for (int i = 0; i <= iterations; i++) {
      Map<Integer, Integer> topPrevalence = countProblemTopPrevalence(problems);
      Map<Integer, Integer> bottomPrevalence = countProblemBottomPrevalence(problems);
      Map<Integer, Integer> answerPrevalence = countProblemAnswerPrevalence(problems);

      // Calculate
      List<Integer> answerCounts = new ArrayList<Integer>(answerPrevalence.values());
      double answerMean = mean(answerCounts);
      double answerStdDev = standardDeviation(answerCounts);
      List<Integer> topCounts = new ArrayList<Integer>(topPrevalence.values());
      double topMean = mean(topCounts);
      double topStdDev = standardDeviation(topCounts);
      List<Integer> bottomCounts = new ArrayList<Integer>(bottomPrevalence.values());
      double bottomMean = mean(bottomCounts);
      double bottomStdDev = standardDeviation(bottomCounts);
      double overall = (answerStdDev + topStdDev + bottomStdDev) / 3;

      // Check to see if we have something decent to stop with
      logger.debug("Iteration " + i + " overall: " + overall + " mean: " + topMean + ", "
          + bottomMean + ", " + answerMean + " standard dev: " + topStdDev + ", " + bottomStdDev + ", "
          + answerStdDev);
      // Stops once the top, bottom and answer counts each have a population standard deviation
      // under 0.5, meaning they are nearly even.
      if (answerStdDev < 0.5 && topStdDev < 0.5 && bottomStdDev < 0.5) {
        break;
      }
      if (overall > oldOverall) {
        logger.debug("We did worse, reverting! Previous overall: " + oldOverall);
        problems = new ArrayList<MathProblem>(oldProblems);
      } else {
        oldOverall = overall;
        // Save the list of problems
        oldProblems = new ArrayList<MathProblem>(problems);
      }

      // The last pass only measures, so there are iterations + 1 measurements and at most
      // iterations rounds of swaps.
      if (i == iterations) {
        break;
      }

      // Generate a fresh batch of problems, we want to kick out some of the unbalanced stuff
      List<MathProblem> newBatch = generateProblems(operation, settings, maxProblems);
      // Problems already on the list are not candidates, so a swap adds no duplicate.
      newBatch.removeAll(problems);

      // Get the top 5 most unbalanced topers, retrieve those problems
      Collections.sort(topCounts);
      List<Integer> topsToFix = new ArrayList<Integer>();
      Map<Integer, Integer> topImportance = new HashMap<Integer, Integer>();
      topLoop: for (int j = 0; j < 5; j++) {
        int index = topCounts.size() - 1;
        if (index < 0 || index >= topCounts.size()) {
          break;
        }
        Integer top = topCounts.remove(index);
        for (Map.Entry<Integer, Integer> entry : topPrevalence.entrySet()) {
          if (entry.getValue().equals(top)) {
            topsToFix.add(entry.getKey());
            // Importance is how far the count sits above the mean, plus one, truncated toward
            // zero: count 7 with mean 4.5 gives (int) 3.5 = 3. Counts at or below the mean can get
            // 0 or less, e.g. 3 - 4.5 + 1 = -0.5 becomes 0.
            int howMany = (int) (entry.getValue() - topMean + 1);
            topImportance.put(entry.getKey(), howMany);
            // Removing the chosen key lets two values with the same count both be picked. continue
            // topLoop abandons the iterator right after, so the removal during iteration never
            // reaches it again.
            topPrevalence.remove(entry.getKey());
            continue topLoop;
          }
        }
      }

      // Get the 5 most unbalanced bottomers, retrieve those problems
      Collections.sort(bottomCounts);
      List<Integer> bottomsToFix = new ArrayList<Integer>();
      Map<Integer, Integer> bottomImportance = new HashMap<Integer, Integer>();
      bottomLoop: for (int j = 0; j < 5; j++) {
        int index = bottomCounts.size() - 1;
        if (index < 0 || index >= bottomCounts.size()) {
          break;
        }
        Integer bottom = bottomCounts.remove(index);
        for (Map.Entry<Integer, Integer> entry : bottomPrevalence.entrySet()) {
          if (entry.getValue().equals(bottom)) {
            bottomsToFix.add(entry.getKey());
            int howMany = (int) (entry.getValue() - bottomMean + 1);
            bottomImportance.put(entry.getKey(), howMany);
            bottomPrevalence.remove(entry.getKey());
            continue bottomLoop;
          }
        }
      }

      // Get the 5 most unbalanced answers, retrieve those problems
      Collections.sort(answerCounts);
      List<Integer> answersToFix = new ArrayList<Integer>();
      Map<Integer, Integer> answerImportance = new HashMap<Integer, Integer>();
      answerLoop: for (int j = 0; j < 5; j++) {
        int index = answerCounts.size() - 1;
        if (index < 0 || index >= answerCounts.size()) {
          break;
        }
        Integer answer = answerCounts.remove(index);
        for (Map.Entry<Integer, Integer> entry : answerPrevalence.entrySet()) {
          if (entry.getValue().equals(answer)) {
            answersToFix.add(entry.getKey());
            int howMany = (int) (entry.getValue() - answerMean + 1);
            answerImportance.put(entry.getKey(), howMany);
            answerPrevalence.remove(entry.getKey());
            continue answerLoop;
          }
        }
      }

      // Score our existing problems based on if they have super important values
      Map<MathProblem, Double> problemScores = new HashMap<MathProblem, Double>();
      for (MathProblem problem : problems) {
        double score = 0;
        Integer importance = topImportance.get(problem.getTop());
        if (importance != null) {
          score += importance;
        }
        importance = bottomImportance.get(problem.getBottom());
        if (importance != null) {
          score += importance;
        }
        importance = answerImportance.get(problem.getAnswer());
        if (importance != null) {
          score += importance;
        }
        problemScores.put(problem, score);
      }

      // Score our new batch of problems based on if they have super important values
      Map<MathProblem, Double> newProblemScores = new HashMap<MathProblem, Double>();
      for (MathProblem problem : newBatch) {
        double score = 0;
        Integer importance = topImportance.get(problem.getTop());
        if (importance != null) {
          score += importance;
        }
        importance = bottomImportance.get(problem.getBottom());
        if (importance != null) {
          score += importance;
        }
        importance = answerImportance.get(problem.getAnswer());
        if (importance != null) {
          score += importance;
        }
        newProblemScores.put(problem, score);
      }

      // Check to see how high the values are better matched to the score, roughly how many we
      // should throw out
      int howMany = Collections.max(answerImportance.values());
      howMany = Math.max(howMany, Collections.max(topImportance.values()));
      howMany = Math.max(howMany, Collections.max(bottomImportance.values()));
      howMany = Math.max(howMany, 1);

      // Find a few problems that have the high values in the old and new list
      // TODO: It'd be better to do something intelligent where we swap them out, because we may
      // accidentally throw a super important problem away
      List<Double> scores = new ArrayList<Double>(problemScores.values());
      Collections.sort(scores);
      List<Double> newScores = new ArrayList<Double>(newProblemScores.values());
      Collections.sort(newScores);

      // Up to twice the largest importance is swapped: a largest importance of 3 allows 6 swaps.
      howMany *= 2;
      // Each swap drops the highest-scoring current problem and adds the lowest-scoring new one.
      // Scores are sums of ints, so the 0.001 tolerance matches equal scores. Removing matched
      // entries keeps a repeated score from resolving to the same problem twice.
      while (howMany-- > 0 && scores.size() != 0 && newScores.size() != 0) {
        Double score = scores.remove(scores.size() - 1);
        MathProblem problem = null;
        for (Map.Entry<MathProblem, Double> entry: problemScores.entrySet()) {
          if (Math.abs(entry.getValue() - score) <= 0.001) {
            problem = entry.getKey();
            break;
          }
        }
        Double newScore = newScores.remove(0);
        MathProblem newProblem = null;
        for (Map.Entry<MathProblem, Double> entry: newProblemScores.entrySet()) {
          if (Math.abs(entry.getValue() - newScore) <= 0.001) {
            newProblem = entry.getKey();
            break;
          }
        }
        if (problem == null || newProblem == null) {
          logger.error("Matching didn't work properly! " + problem + " @ " + score + "  and " + newProblem
              + " @ " + newScore);
        } else {
          newProblemScores.remove(newProblem);
          newBatch.remove(newProblem);
          problemScores.remove(problem);
          problems.remove(problem);
          problems.add(newProblem);
        }
      }
    }

    return problems;
  }

  private static double mean(Collection<Integer> values) {
    double total = 0;
    for (Integer value: values) {
      total += value;
    }
    // An empty collection gives NaN.
    return total / values.size();
  }

  // Single-pass population standard deviation
  public static double standardDeviation(Collection<Integer> population) {
    long n = 0;
    double mean = 0;
    double s = 0;
    for (Integer integer : population) {
      double x = integer.intValue();
      n++;
      double delta = x - mean;
      mean += (delta / n);
      s += delta * (x - mean);
    }
    // Empty input gives 0/0, which is NaN. For {2, 4}: mean 3, s 2, sqrt(2 / 2) = 1.
    return Math.sqrt(s / n);
  }

  public static Map<Integer, Integer> countProblemAnswerPrevalence(List<MathProblem> problems) {
    Map<Integer, Integer> countsMap = new HashMap<Integer, Integer>();
    for (MathProblem problem : problems) {
      int count = 0;
      int answer = problem.getAnswer();
      Integer countObject = countsMap.get(answer);
      if (countObject != null) {
        count = countObject;
      }
      count++;
      countsMap.put(answer, count);
    }
    return countsMap;
  }

  private static Map<Integer, Integer> countProblemTopPrevalence(List<MathProblem> problems) {
    Map<Integer, Integer> countsMap = new HashMap<Integer, Integer>();
    for (MathProblem problem : problems) {
      int top = problem.getTop();
      Integer countObject = countsMap.get(top);
      countsMap.put(top, countObject == null ? 1 : countObject + 1);
    }
    return countsMap;
  }

  private static Map<Integer, Integer> countProblemBottomPrevalence(List<MathProblem> problems) {
    Map<Integer, Integer> countsMap = new HashMap<Integer, Integer>();
    for (MathProblem problem : problems) {
      int count = 0;
      int bottom = problem.getBottom();
      Integer countObject = countsMap.get(bottom);
      if (countObject != null) {
        count = countObject;
      }
      count++;
      countsMap.put(bottom, count);
    }
    return countsMap;
  }

  private static List<MathProblem> generateProblems(Operation operation, OperationSettings settings, int maxProblems) {
    Logger logger = Logger.getLogger(ProblemGenerator.class);
    List<MathProblem> problems = new ArrayList<MathProblem>();

    // Milliseconds, used only for the debug log below.
    long startTime = System.nanoTime() / 1000000;

    // Check reversing the operation, for addition/multiple new minimum top is min max / bottom
    // min, new max top is max max / min bottom -- for subtraction/division new minimum top is min
    // max / min bottom, new max top is max min / bottom

    Operation inverseOp = operation.inverseOp();

    int realMinTop = settings.getMinTop();
    int realMaxTop = settings.getMaxTop();

    switch (operation) {
    case ADDITION:
    case MULTIPLICATION:
      // These are commutative, so our order doesn't mater
      try {
        // When the inverse throws, the bound keeps the settings' own value.
        realMinTop = Math.min(
            Math.max(inverseOp.perform(settings.getMinAnswer(), settings.getMaxBottom(), false),
                settings.getMinTop()),
            Math.max(inverseOp.perform(settings.getMinAnswer(), settings.getMinBottom(), false),
                settings.getMinTop()));
      } catch (Exception e) {}
      try {
        realMaxTop = Math.max(
            Math.min(inverseOp.perform(settings.getMaxAnswer(), settings.getMinBottom(), false),
                settings.getMaxTop()),
            Math.min(inverseOp.perform(settings.getMaxAnswer(), settings.getMaxBottom(), false),
                settings.getMaxTop()));
      } catch (Exception e) {}
      break;
    case SUBTRACTION:
    case DIVISION:
      // These are not commutative, so our order does matter
      try {
        realMinTop = Math.min(
            Math.max(inverseOp.perform(settings.getMinAnswer(), settings.getMinBottom(), false),
                settings.getMinTop()),
            Math.max(inverseOp.perform(settings.getMinAnswer(), settings.getMaxBottom(), false),
                settings.getMinTop()));
      } catch (Exception e) {}
      try {
        realMaxTop = Math.max(
            Math.min(inverseOp.perform(settings.getMaxAnswer(), settings.getMaxBottom(), false),
                settings.getMaxTop()),
            Math.min(inverseOp.perform(settings.getMaxAnswer(), settings.getMinBottom(), false),
                settings.getMaxTop()));
      } catch (Exception e) {}
      break;
    }

    // Make sure min/max query hasn't wound up reversed
    if (realMinTop > settings.getMaxTop()) {
      realMinTop = settings.getMaxTop();
    }
    if (realMaxTop < settings.getMinTop()) {
      realMaxTop = settings.getMinTop();
    }
    if (realMaxTop < realMinTop) {
      realMaxTop = realMinTop;
    }
    if (realMinTop > realMaxTop) {
      realMinTop = realMaxTop;
    }

    // Each pass adds at most one new problem. A full scan that finds nothing new ends generation,
    // so the result can hold fewer than maxProblems, or none, when the settings allow fewer
    // distinct problems.
    while (problems.size() < maxProblems) {
      // Track if we found a problem this loop, if we don't we're not going to continue
      // looking
      boolean foundOne = false;

      // First grab the top to search from
      int top;
      // nextInt's bound is exclusive, so startTop falls in [realMinTop, realMaxTop - 1]. A
      // single-value range skips nextInt, which rejects 0. The clamps above keep the argument from
      // being negative.
      int startTop = realMinTop + (realMaxTop != realMinTop ? random.nextInt(realMaxTop - realMinTop) : 0);

      // Tops are tried from one past a random start, wrapping to realMinTop after realMaxTop, so
      // each top in range is visited once. A wrap can land on startTop inside the body, past the
      // loop condition, which is why the check at the end of the body breaks.
      for (top = startTop + 1; top != startTop && !foundOne; top++) {
        if (top > realMaxTop) {
          top = realMinTop;
        }

        // The bottom range depends on the current top
        int realMinBottom = settings.getMinBottom();
        int realMaxBottom = settings.getMaxBottom();

        // Check reversing the operation, for addition/multiple new minimum bottom is min max / top
        // min, new max bottom is max max / top min -- for subtraction/division new minimum bottom
        // is min max / top min, new max bottom is max min / top

        switch (operation) {
        case ADDITION:
        case MULTIPLICATION:
          // These are commutative, so our order doesn't mater
          try {
            // Bottom bounds are narrowed per top. If perform throws, the settings' bottom bound
            // stays.
            realMinBottom = Math.max(
                inverseOp.perform(settings.getMinAnswer(), top, false), settings.getMinBottom());
          } catch (Exception e) {}
          try {
            realMaxBottom =
                Math.min(inverseOp.perform(settings.getMaxAnswer(), top, false), settings.getMaxBottom());
          } catch (Exception e) {}
          break;
        case SUBTRACTION:
          // These are not commutative, so our order does matter
          try {
            // For subtraction the bottom range comes from the operation itself, with each answer
            // bound as the second operand. Taking min and max of both candidates makes the result
            // independent of which answer bound gives the smaller value. Division has no case here
            // and keeps the full settings bottom range.
            realMinBottom = Math.min(
                Math.max(operation.perform(top, settings.getMaxAnswer(), false), settings.getMinBottom()),
                Math.max(operation.perform(top, settings.getMinAnswer(), false), settings.getMinBottom()));
          } catch (Exception e) {}
          try {
            realMaxBottom = Math.max(
                Math.min(operation.perform(top, settings.getMinAnswer(), false), settings.getMaxBottom()),
                Math.min(operation.perform(top, settings.getMaxAnswer(), false), settings.getMaxBottom()));
          } catch (Exception e) {}
          break;
        }

        // Make sure min/max query hasn't wound up reversed
        if (realMinBottom > settings.getMaxBottom()) {
          realMinBottom = settings.getMaxBottom();
        }
        if (realMaxBottom < settings.getMinBottom()) {
          realMaxBottom = settings.getMinBottom();
        }
        if (realMaxBottom < realMinBottom) {
          realMaxBottom = realMinBottom;
        }
        if (realMinBottom > realMaxBottom) {
          realMinBottom = realMaxBottom;
        }

        int startBottom =
            realMinBottom + (realMaxBottom != realMinBottom ? random.nextInt(realMaxBottom - realMinBottom) : 0);
        boolean looped = false;
        boolean loopedTwice = false;
        // When startBottom is realMinBottom, the wrap lands on it inside the body, where the loop
        // condition does not see it. The break below then ends the scan, but the doubles-only
        // continue skips that break, so loopedTwice stops the scan at the second wrap.
        for (int bottom = startBottom + 1; bottom != startBottom && !foundOne && !loopedTwice; bottom++) {
          if (bottom > realMaxBottom) {
            bottom = realMinBottom;
            loopedTwice = looped;
            looped = true;
          }

          if (settings.isDoublesOnly() && top != bottom) {
            continue;
          }

          try {
            int answer = operation.perform(top, bottom);
            if (settings.getMinAnswer() <= answer && settings.getMaxAnswer() >= answer) {
              MathProblem newProblem = new MathProblem(operation, top, bottom);
              // Relies on MathProblem equality. A duplicate is skipped and the scan goes on.
              if (!problems.contains(newProblem)) {
                problems.add(newProblem);
                foundOne = true;
              }
            }
          } catch (Exception ex) {}

          // Wrapped around onto the starting bottom, it has now been checked
          if (bottom == startBottom) {
            break;
          }
        }

        // Wrapped around onto the starting top, it has now been checked
        if (top == startTop) {
          break;
        }
      }

      if (!foundOne) {
        break;
      }
    }

    long endTime = System.nanoTime() / 1000000;
    logger.debug("Generation time: " + (endTime - startTime) + " ms");

    return problems;
  }

  public static void populatePage(SheetSettings settings, MathProblem[][] problemsGrid) {
    // Assumes at least one row and that every row is as long as the first. Each operation's list
    // is generated with up to this many problems.
    int maxProblems = problemsGrid.length * problemsGrid[0].length;

    // First grab lists of problems, make certain the distribution is even
    List<List<MathProblem>> mathProblemsByOperation = generateProblems(settings, maxProblems);

    // Randomly place problems on the page!
    // TODO: Not use so many ArrayLists, they are less efficient then LinkedLists because
    // we remove a lot...
    MathProblem lastProblem = null;
    boolean lastHorizontal = false;
    int streak = 0;
    for (int row = 0; row < problemsGrid.length; row++) {
      for (int column = 0; column < problemsGrid[row].length; column++) {
        // Pick a random operation
        boolean checkDouble = false;
        // The lists run empty only after every drawn problem has been placed. A refill can yield
        // problems already used, so the next pick is checked against the previous cell.
        // lastProblem is set by then, since the first lists are never empty.
        if (mathProblemsByOperation.size() == 0) {
          mathProblemsByOperation = generateProblems(settings, maxProblems);
          checkDouble = true;
        }
        List<MathProblem> candidates =
            mathProblemsByOperation.get(random.nextInt(mathProblemsByOperation.size()));
        MathProblem problem = candidates.remove(random.nextInt(candidates.size()));
        // Exhausted lists leave the pool so nextInt never gets a zero bound.
        if (candidates.size() == 0) {
          mathProblemsByOperation.remove(candidates);
        }

        // Make certain the new problem isn't equal to the previous problem (except orientation)
        if (checkDouble) {
          if (lastProblem.equalsExceptHorizontal(problem) && candidates.size() > 0) {
            candidates.add(problem);
            // The rejected problem goes back at the end, and the size() - 1 bound keeps it from
            // being drawn again. candidates.size() > 0 before the add makes that bound at least 1.
            problem = candidates.remove(random.nextInt(candidates.size() - 1));
          } else {
            // Otherwise, when another operation still has problems, one is taken from it and the
            // first pick goes back into its own list.
            List<List<MathProblem>> moreProblemsByOperation = new ArrayList<List<MathProblem>>();
            for (List<MathProblem> more : mathProblemsByOperation) {
              if (more != candidates) {
                moreProblemsByOperation.add(more);
              }
            }
            if (moreProblemsByOperation.size() > 0) {
              List<MathProblem> moreCandidates =
                  moreProblemsByOperation.get(random.nextInt(moreProblemsByOperation.size()));
              MathProblem newProblem = moreCandidates.remove(random.nextInt(moreCandidates.size()));
              if (moreCandidates.size() == 0) {
                mathProblemsByOperation.remove(moreCandidates);
              }

              candidates.add(problem);
              problem = newProblem;
            }
          }
        }

        // Get their appropriate horizontal value
        OperationSettings operationSettings = settings.getOperationSettings().get(problem.getOperation());
        // With only vertical allowed, or neither, horizontal stays false.
        boolean horizontal = operationSettings.isHorizontalProblems();
        if (operationSettings.isHorizontalProblems() && operationSettings.isVerticalProblems()) {
          horizontal = random.nextBoolean();
          // Make certain we aren't doing too many horizontals or verticals in a row
          if (streak > 2) {
            horizontal = !horizontal;
          }
        }
        // Update streak variables
        if (horizontal == lastHorizontal) {
          streak++;
        } else {
          streak = 0;
        }
        lastHorizontal = horizontal;

        problem.setHorizontal(horizontal);
        problemsGrid[row][column] = problem;
        lastProblem = problem;
      }
    }
  }

  private static List<List<MathProblem>> generateProblems(SheetSettings settings, int maxProblems) {
    List<List<MathProblem>> mathProblemsByOperation = new ArrayList<List<MathProblem>>();

    for (Operation op : settings.getOperations()) {
      // Generate a list of problems for this operation
      List<MathProblem> problems = generateProblems(op, settings.getOperationSettings().get(op), maxProblems,
          ITERATIONS);
      // Fails here so populatePage never draws from an empty list.
      if (problems.size() == 0) {
        throw new IllegalArgumentException("Cannot have zero problems for " + op.toString()
            + " before we even start, remove " + op.toString() + " before populating page.");
      }

      mathProblemsByOperation.add(problems);
    }

    return mathProblemsByOperation;
  }
}
