package com.ixmetia.mathemania.util;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;

/**
 * Writes an enum constant for XMLEncoder as a call of its class's valueOf with the constant's name,
 * so that XMLDecoder reads back the same constant.
 */
public class EnumPersistenceDelegate extends PersistenceDelegate {
	@Override
	protected boolean mutatesTo(Object oldInstance, Object newInstance) {
		return oldInstance == newInstance;
	}

	@Override
	protected Expression instantiate(Object oldInstance, Encoder out) {
		Enum<?> constant = (Enum<?>) oldInstance;
		return new Expression(constant, constant.getDeclaringClass(), "valueOf", new Object[] { constant.name() });
	}
}
