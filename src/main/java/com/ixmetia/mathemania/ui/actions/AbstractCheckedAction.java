package com.ixmetia.mathemania.ui.actions;

import javax.swing.AbstractAction;

/**
 * An action with a checked state, for check box menu items. Listeners are told through a
 * "checked" property change when the state changes.
 */
public abstract class AbstractCheckedAction extends AbstractAction
{
	private boolean checked = false;

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		boolean oldChecked = this.checked;
		this.checked = checked;
		firePropertyChange("checked", oldChecked, checked);
	}
}
