/* Stand-in for the maker's device UI library: the script API of a web widget element (webget). */
package com.tallarix.gear.util;

import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;

import java.util.concurrent.ExecutionException;

import javafx.scene.web.WebEngine;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

public interface IFXWidget {
	void addOnLoad(Function function);

	void addOnLoad(Scriptable thisObj, Function function);

	Object call(String methodName, Object args);

	void callNoWait(String methodName, Object args);

	void runAndWait(Runnable runnable) throws InterruptedException, ExecutionException;

	Object callWithCallback(String methodName, Object args, Function callback);

	Object callWithCallback(String methodName, Object args, Function callback, boolean wait);

	boolean isLoaded();

	void setContent(String html);

	void setUrl(String url);

	WebEngine getEngine();

	Element getConfigOglml();

	Param<?>[] getConfigParams();

	WidgetParamHelper getParamHelper();
}
