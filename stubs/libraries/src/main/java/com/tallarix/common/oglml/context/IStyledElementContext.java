/* Stand-in for the maker's OGLML page library: the context a page builds its elements in (values, cleanup, rebuild). */
package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Container;

public interface IStyledElementContext<T> extends ISimpleContext {
	void addElementToCleanUp(IMustBeClosed element);

	boolean isClosed();

	void rebuild(Container parent, RebuildEvent event);
}
