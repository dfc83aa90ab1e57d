/* Stand-in for the maker's device UI library: something that shows a JavaFX scene for a page element. */
package com.tallarix.gear.util;

import com.tallarix.common.util.ISimpleContext;

import javafx.scene.Scene;

public interface IJavaFXHost {
	void setScene(Scene scene);

	ISimpleContext getContext();
}
