package com.ixmetia.mathemania.model;

import com.ixmetia.mathemania.ui.Mathemania;

import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings for a sheet of math problems.
 *
 */
public class SheetSettings {

  /**
   * Permissible operations.
   *
   */
  public enum Operation {

    /**
     * Declaration order matters only for ordinal() and values(); every switch below names each
     * constant, so a new constant must be added to each switch or it reaches the default and
     * throws.
     */
    ADDITION, SUBTRACTION, MULTIPLICATION, DIVISION;

    @Override
    public String toString() {
      switch (this) {
        case ADDITION:
          return "Addition";
        case SUBTRACTION:
          return "Subtraction";
        case MULTIPLICATION:
          return "Multiplication";
        case DIVISION:
          return "Division";
        default:
          throw new IllegalArgumentException("Operation: " + this + " unimplemented.");
      }
    }

    public String getFirstName() {
      switch (this) {
        case ADDITION:
          return "First Addend";
        case SUBTRACTION:
          return "Minuend";
        case MULTIPLICATION:
          return "First Factor";
        case DIVISION:
          return "Dividend";
        default:
          throw new IllegalArgumentException("Operation: " + this + " unimplemented.");
      }
    }

    public String getSecondName() {
      switch (this) {
        case ADDITION:
          return "Second Addend";
        case SUBTRACTION:
          return "Subtrahend";
        case MULTIPLICATION:
          return "Second Factor";
        case DIVISION:
          return "Divisor";
        default:
          throw new IllegalArgumentException("Operation: " + this + " unimplemented.");
      }
    }

    public String getAnswerName() {
      switch (this) {
        case ADDITION:
          return "Sum";
        case SUBTRACTION:
          return "Difference";
        case MULTIPLICATION:
          return "Product";
        case DIVISION:
          return "Quotient";
        default:
          throw new IllegalArgumentException("Operation: " + this + " unimplemented.");
      }
    }

    /**
     * Performs the indicated operation.
     *
     * @param top
     * @param bottom
     * @param verifyDivision
     *          If true division throw an exception on an non integer roundoff; otherwise it should
     *          be rounded to an integer.
     * @return
     */
    public int perform(int top, int bottom, boolean verifyDivision) {

      // Uses plain int arithmetic, so a sum, difference or product that overflows wraps around
      // without any error.
      switch (this) {
        case ADDITION:
          return top + bottom;
        case SUBTRACTION:
          return top - bottom;
        case MULTIPLICATION:
          return top * bottom;
        case DIVISION:
          // A zero bottom throws ArithmeticException here, before the verifyDivision check is
          // reached.
          if (top % bottom == 0) {
            return top / bottom;
          }
          if (verifyDivision) {
            throw new IllegalArgumentException("" + top + "/" + bottom + " is not an integer");
          }
          // Rounds half up by adding .5 and truncating, e.g. 7 / 2 gives 3.5 + .5 = 4.0, so 4.
          return (int) (((double) top) / bottom + .5);
        default:
          throw new IllegalArgumentException("Operation: " + this + " unimplemented.");
      }
    }

    /**
     * Performs the indicated operation.
     *
     * Same as performing with verifyDivision set to true.
     *
     * @param top
     * @param bottom
     * @return
     */
    public int perform(int top, int bottom) {
      // Any division that leaves a remainder throws, e.g. perform(7, 2) throws while perform(8, 2)
      // returns 4.
      return perform(top, bottom, true);
    }

    public String toShortString() {
      switch (this) {
        case ADDITION:
          return "+";
        case SUBTRACTION:
          return "-";
        case MULTIPLICATION:
          return "x";
        case DIVISION:
          // Unicode escape for the division sign.
          return "\u00f7";
        default:
          throw new IllegalArgumentException("Operation: " + this + " unimplemented.");
      }
    }

    /**
     * Returns the inverse of this operation.
     *
     * Note that addition and subtraction, and multiplication and division, are the inverse of each
     * other.
     */
    public Operation inverseOp() {

      // Undoes this operation for the same bottom, e.g. 3 + 4 = 7 and SUBTRACTION.perform(7, 4) =
      // 3.
      switch (this) {
        case ADDITION:
          return SUBTRACTION;
        case SUBTRACTION:
          return ADDITION;
        case MULTIPLICATION:
          return DIVISION;
        case DIVISION:
          return MULTIPLICATION;
        default:
          throw new IllegalArgumentException("Operation: " + this + " unimplemented.");
      }
    }
  };

  /**
   * Min and max ranges for the top, the bottom and the answer of one operation. The setters do not
   * check that a min stays at or below its max.
   */
  public static class OperationSettings {

    private int maxAnswer;
    private int maxBottom;
    private int maxTop;
    private int minAnswer;
    private int minBottom;
    private int minTop;

    private boolean horizontalProblems;
    private boolean verticalProblems;

    /**
     * Constructor using the generic ranges of 0 to 20 for every number.
     */
    public OperationSettings() {
      minTop = 0;
      maxTop = 20;
      minBottom = 0;
      maxBottom = 20;
      minAnswer = 0;
      maxAnswer = 20;

      // horizontalProblems is not set, so it stays false and only vertical problems are on.
      verticalProblems = true;
    }

    /**
     * Constructor taking fixed ranges.
     *
     * @param inMinTop
     * @param inMaxTop
     * @param inMinBottom
     * @param inMaxBottom
     * @param inMinAnswer
     * @param inMaxAnswer
     */
    public OperationSettings(int inMinTop, int inMaxTop, int inMinBottom, int inMaxBottom,
        int inMinAnswer, int inMaxAnswer) {
      minTop = inMinTop;
      maxTop = inMaxTop;
      minBottom = inMinBottom;
      maxBottom = inMaxBottom;
      minAnswer = inMinAnswer;
      maxAnswer = inMaxAnswer;

      verticalProblems = true;
    }

    /**
     * Constructor using the default allowed ranges for the given operation.
     *
     * @param operation
     */
    public OperationSettings(Operation operation) {

      switch (operation) {
        case ADDITION:
          // The answer range 2 to 18 is exactly what tops and bottoms from 1 to 9 can add up to.
          minTop = 1;
          maxTop = 9;
          minBottom = 1;
          maxBottom = 9;
          minAnswer = 2;
          maxAnswer = 18;
          verticalProblems = true;
          break;
        case SUBTRACTION:
          minTop = 0;
          maxTop = 10;
          minBottom = 0;
          maxBottom = 10;
          minAnswer = 0;
          maxAnswer = 10;
          verticalProblems = true;
          break;
        case MULTIPLICATION:
          minTop = 0;
          maxTop = 10;
          minBottom = 0;
          // The answer cap of 50 is lower than the largest possible product, 10 x 7 = 70.
          maxBottom = 7;
          minAnswer = 0;
          maxAnswer = 50;
          verticalProblems = true;
          break;
        case DIVISION:
          minTop = 0;
          maxTop = 20;
          // A minimum bottom of 1 keeps the divisor above zero, which perform would reject with
          // ArithmeticException.
          minBottom = 1;
          maxBottom = 10;
          minAnswer = 0;
          maxAnswer = 20;
          verticalProblems = true;
          break;
        default:
          throw new IllegalArgumentException("Operation: " + operation
              + " is not of a known type");
      }
    }

    public int getMaxAnswer() {
      return maxAnswer;
    }

    public void setMaxAnswer(int maxAnswer) {
      this.maxAnswer = maxAnswer;
    }

    public int getMaxBottom() {
      return maxBottom;
    }

    public void setMaxBottom(int maxBottom) {
      this.maxBottom = maxBottom;
    }

    public int getMaxTop() {
      return maxTop;
    }

    public void setMaxTop(int maxTop) {
      this.maxTop = maxTop;
    }

    public int getMinAnswer() {
      return minAnswer;
    }

    public void setMinAnswer(int minAnswer) {
      this.minAnswer = minAnswer;
    }

    public int getMinBottom() {
      return minBottom;
    }

    public void setMinBottom(int minBottom) {
      this.minBottom = minBottom;
    }

    public int getMinTop() {
      return minTop;
    }

    public void setMinTop(int minTop) {
      this.minTop = minTop;
    }

    public boolean isHorizontalProblems() {
      return horizontalProblems;
    }

    public void setHorizontalProblems(boolean horizontalProblems) {
      this.horizontalProblems = horizontalProblems;
    }

    public boolean isVerticalProblems() {
      return verticalProblems;
    }

    public void setVerticalProblems(boolean verticalProblems) {
      this.verticalProblems = verticalProblems;
    }

    private boolean doublesOnly = false;

    public boolean isDoublesOnly() {
      return doublesOnly;
    }

    public void setDoublesOnly(boolean doublesOnly) {
      this.doublesOnly = doublesOnly;
    }



  };

  /**
   * Clears the selected operations and gives all four operations fresh default settings. This
   * replaces any OperationSettings object another holder still refers to.
   */
  public void restoreDefaults() {

    problemsAcross = 6;
    problemsDown = 5;

    sameSettingsForAll = false;

    // Clears the list object currently held, which may be a list passed in through setOperations.
    operations.clear();

    operationSettings.clear();
    operationSettings.put(Operation.ADDITION, new OperationSettings(Operation.ADDITION));
    operationSettings.put(Operation.SUBTRACTION, new OperationSettings(Operation.SUBTRACTION));
    operationSettings.put(Operation.MULTIPLICATION, new OperationSettings(Operation.MULTIPLICATION));
    operationSettings.put(Operation.DIVISION, new OperationSettings(Operation.DIVISION));

    pageFormat = Mathemania.defaultPage();
  }

  private PageFormat pageFormat = Mathemania.defaultPage();

  private List<Operation> operations = new ArrayList<Operation>();
  private Map<Operation, OperationSettings> operationSettings =
      new HashMap<Operation, OperationSettings>();

  /**
   * Both counts are 0 until restoreDefaults or a setter runs.
   */
  private int problemsAcross = 0;
  private int problemsDown = 0;
  private boolean sameSettingsForAll = false;

  /**
   * Gets the PageFormat.
   *
   * @return
   */
  public PageFormat getPageFormat() {
    return pageFormat;
  }

  /**
   * Sets the page format.
   *
   * @param pageFormat
   */
  public void setPageFormat(PageFormat pageFormat) {
    this.pageFormat = pageFormat;
  }

  /**
   * Gets the operations.
   *
   * @return
   */
  public List<Operation> getOperations() {
    // Returns the live list, not a copy, so changes made by the caller change these settings.
    return operations;
  }

  /**
   * Sets the operations.
   *
   * @param operations
   */
  public void setOperations(List<Operation> operations) {
    this.operations = operations;
  }

  /**
   * Retrieves the map of operation setting.
   *
   * @return
   */
  public Map<Operation, OperationSettings> getOperationSettings() {
    // Returns the live map, so changes made by the caller change these settings.
    return operationSettings;
  }

  /**
   * Stores a map of individual operation setting.
   *
   * @param operationSettings
   */
  public void setOperationSettings(Map<Operation, OperationSettings> operationSettings) {
    this.operationSettings = operationSettings;
  }

  /**
   * Retrieves the number of problems to print across the page.
   *
   * @return
   */
  public int getProblemsAcross() {
    return problemsAcross;
  }

  /**
   * Stores the number of problems to print across the page.
   *
   * @param problemsAcross
   */
  public void setProblemsAcross(int problemsAcross) {
    this.problemsAcross = problemsAcross;
  }

  /**
   * Retrieves the number of problems to print down the page.
   *
   * @return
   */
  public int getProblemsDown() {
    return problemsDown;
  }

  /**
   * Stores the number of problems to print down the page.
   *
   * @param problemsDown
   */
  public void setProblemsDown(int problemsDown) {
    this.problemsDown = problemsDown;
  }

  /**
   * Whether the same settings are used for all operations.
   *
   * @return
   */
  public boolean isSameSettingsForAll() {
    return sameSettingsForAll;
  }

  /**
   * If true use same settings for all operations.
   */
  public void setSameSettingsForAll(boolean sameSettingsForAll) {
    this.sameSettingsForAll = sameSettingsForAll;
  }

  /**
   * Generates a text representation of the types of problems the operations settings will generate.
   *
   * For example, "Addition: 1 to 18, Subtraction: 0 to 10".
   *
   * @return
   *         A string summary of the problem settings.
   */
  public String generateProblemSummary() {

    List<String> opStrings = new ArrayList<String>();
    for (Operation op : operations) {
      // Every operation in the list needs an entry in the map; a missing one gives a null here and
      // the next line throws NullPointerException.
      OperationSettings settings = operationSettings.get(op);
      String operation = op.toString() + ": " + settings.getMinAnswer() + " to "
          + settings.getMaxAnswer();

      opStrings.add(operation);
    }

    String summary = "";

    // An empty operation list gives "none" instead of an empty string.
    if (opStrings.size() == 0) {
      return "none";
    }

    // Joins all entries but the last with ", " so there is no separator after the last entry.
    for (int i = 0; i < opStrings.size() - 1; i++) {
      summary += opStrings.get(i) + ", ";
    }
    summary += opStrings.get(opStrings.size() - 1);
    return summary;
  }
}
