/*
 * Holds a single problem as an operation with a top and a bottom operand, plus a flag for
 * horizontal layout. The answer is never stored but computed each time by the operation's perform
 * method. equals and hashCode use all four fields, while equalsExceptHorizontal ignores the layout
 * flag so that callers can spot the same sum laid out another way. The class is Serializable, so a
 * grid of these can be written out whole, as MathSheet does when it computes its ID.
 */
package com.ixmetia.mathemania.model;

import java.io.Serializable;

/**
 * A single math problem: an operation applied to a top and a bottom operand, shown either vertically or horizontally.
 */
public class MathProblem implements Serializable {

	private static final long serialVersionUID = 1L;

	private SheetSettings.Operation operation;

	private int top;

	private int bottom;

	/**
	 * Package-private, so classes in this package can flip the layout without the setter.
	 */
	boolean horizontal;

	public MathProblem() {
	}

	public MathProblem(SheetSettings.Operation operation, int top, int bottom) {
		super();
		this.operation = operation;
		this.top = top;
		this.bottom = bottom;
		// The three-argument constructor always gives vertical layout.
		this.horizontal = false;
	}

	public MathProblem(SheetSettings.Operation operation, int top, int bottom, boolean horizontal) {
		super();
		this.operation = operation;
		this.top = top;
		this.bottom = bottom;
		this.horizontal = horizontal;
	}

	public SheetSettings.Operation getOperation() {
		return operation;
	}

	public void setOperation(SheetSettings.Operation operation) {
		this.operation = operation;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getBottom() {
		return bottom;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	public boolean isHorizontal() {
		return horizontal;
	}

	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}

	@Override
	public boolean equals(Object obj) {
		// Anything that is not a MathProblem falls back to identity comparison.
		if (obj instanceof MathProblem) {
			MathProblem otherProblem = (MathProblem) obj;
			return (otherProblem.horizontal == horizontal && otherProblem.top == top
					&& otherProblem.bottom == bottom && otherProblem.operation == operation);
		} else
			return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal problems hash alike; e.g. vertical, top 3,
		// bottom 2, ordinal 1 gives 1 + 6 + 8 + 8 = 23. The operation must be set, since ordinal()
		// is called on it.
		return (horizontal ? 0 : 1) + top * 2 + bottom * 4 + operation.ordinal() * 8;
	}

	@Override
	public String toString() {
		return "" + top + " " + operation.toShortString() + " " + bottom + " = " + getAnswer();
	}

	public int getAnswer() {
		// Recomputed on every call, so it follows any later setter change.
		return operation.perform(top, bottom);
	}

	/**
	 * Compares operation and operands, ignoring whether either problem is laid out horizontally.
	 */
	public boolean equalsExceptHorizontal(MathProblem otherProblem) {
		return (otherProblem.top == top && otherProblem.bottom == bottom && otherProblem.operation == operation);
	}

}
