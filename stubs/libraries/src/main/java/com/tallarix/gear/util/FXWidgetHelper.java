/* Stand-in for the maker's device UI library: a JavaFX WebView for a webget element (its url or text) with a script bridge. */
package com.tallarix.gear.util;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import org.eclipse.swt.widgets.Display;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The page shows the element's "url" attribute, else its text as HTML. Script calls run the named function of
 * the page's JavaScript on the JavaFX thread; Rhino callbacks and onload functions run on the Swing thread.
 * The element's "params" attribute names (comma-separated) the device params the widget is configured with.
 */
public class FXWidgetHelper {
	private static final Logger LOG = LoggerFactory.getLogger(FXWidgetHelper.class);
	private static boolean fxExitHooked;

	private final Element element;
	private final IStyledElementContext<Component> context;
	private final String url;
	private final List<Object[]> onLoads = new CopyOnWriteArrayList<>();
	private volatile WebEngine engine;
	private volatile boolean loaded;
	private volatile boolean closed;

	public FXWidgetHelper(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		this.element = element;
		this.context = context;
		this.url = BasicIDFixer.fix(element.getAttribute("url"), context);
	}

	public void createScene(IJavaFXHost host) {
		onFx(() -> {
			// Embedded JavaFX runs on the SWT thread: it must be stopped there (while the display is disposed),
			// a later Platform.exit() from another thread would wait for that thread forever.
			Display display = Display.getCurrent();
			if (display != null && !fxExitHooked) {
				fxExitHooked = true;
				display.disposeExec(Platform::exit);
			}
			WebView view = new WebView();
			engine = view.getEngine();
			engine.getLoadWorker().stateProperty().addListener((o, old, state) -> {
				loaded = state == Worker.State.SUCCEEDED;
				if (loaded)
					for (Object[] onLoad : onLoads)
						callFunction((Scriptable) onLoad[0], (Function) onLoad[1], new Object[0]);
			});
			host.setScene(new Scene(view));
			if (!url.isEmpty())
				engine.load(url);
			else
				engine.loadContent(BasicIDFixer.replaceTokens(element.getTextContent().trim(), context));
		});
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		onLoads.clear();
	}

	public WebEngine getEngine() {
		return engine;
	}

	public void setUrl(String url) {
		onFx(() -> engine.load(url));
	}

	public void setContent(String html) {
		onFx(() -> engine.loadContent(html));
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void addOnLoad(Function function) {
		addOnLoad(null, function);
	}

	public void addOnLoad(Scriptable thisObj, Function function) {
		onLoads.add(new Object[] { thisObj, function });
		if (loaded)
			callFunction(thisObj, function, new Object[0]);
	}

	public Object call(String methodName, Object args) {
		try {
			return callOnFx(() -> engine.executeScript(script(methodName, args)));
		} catch (Exception e) {
			LOG.warn("Script call {} failed: {}", methodName, e.getMessage());
			return null;
		}
	}

	public void callNoWait(String methodName, Object args) {
		Platform.runLater(() -> engine.executeScript(script(methodName, args)));
	}

	public void runAndWait(Runnable runnable) throws InterruptedException, ExecutionException {
		callOnFx(() -> {
			runnable.run();
			return null;
		});
	}

	public Object callWithCallback(String methodName, Object args, Function callback) {
		return callWithCallback(methodName, args, callback, true);
	}

	public Object callWithCallback(String methodName, Object args, Function callback, boolean wait) {
		if (wait) {
			Object result = call(methodName, args);
			callFunction(null, callback, new Object[] { result });
			return result;
		}
		Platform.runLater(() -> {
			Object result = engine.executeScript(script(methodName, args));
			callFunction(null, callback, new Object[] { result });
		});
		return null;
	}

	public Element getConfigOglml() {
		return element;
	}

	public Param<?>[] getConfigParams() {
		List<Param<?>> params = new ArrayList<>();
		Object device = context == null ? null : context.getValue("device");
		if (device instanceof Device && !element.getAttribute("params").isEmpty())
			for (String name : element.getAttribute("params").split(","))
				for (Param<?> p : ((Device) device).getParams())
					if (name.trim().equals(p.getName()) || name.trim().equals(p.getOid().toString()))
						params.add(p);
		return params.toArray(new Param<?>[0]);
	}

	public ISimpleContext getContext() {
		return context;
	}

	public WidgetParamHelper getParamHelper() {
		return new WidgetParamHelper(getConfigParams());
	}

	private void onFx(Runnable r) {
		if (Platform.isFxApplicationThread())
			r.run();
		else
			Platform.runLater(r);
	}

	private <T> T callOnFx(Callable<T> c) throws InterruptedException, ExecutionException {
		FutureTask<T> task = new FutureTask<>(c);
		if (Platform.isFxApplicationThread())
			task.run();
		else
			Platform.runLater(task);
		return task.get();
	}

	private void callFunction(Scriptable thisObj, Function function, Object[] args) {
		if (closed || function == null)
			return;
		SwingUtilities.invokeLater(() -> {
			Context cx = Context.enter();
			try {
				Scriptable scope = function.getParentScope();
				function.call(cx, scope, thisObj != null ? thisObj : scope, args);
			} finally {
				Context.exit();
			}
		});
	}

	private static String script(String methodName, Object args) {
		if (!(args instanceof Object[] || args instanceof List))
			return methodName + "(" + toJs(args) + ")";
		StringJoiner joined = new StringJoiner(",", methodName + "(", ")");
		for (Object o : args instanceof Object[] ? Arrays.asList((Object[]) args) : (List<?>) args)
			joined.add(toJs(o));
		return joined.toString();
	}

	private static String toJs(Object value) {
		if (value == null)
			return "null";
		if (value instanceof Number || value instanceof Boolean)
			return value.toString();
		if (value instanceof Object[])
			return toJs(Arrays.asList((Object[]) value));
		if (value instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (Collection<?>) value)
				sb.append(sb.length() > 1 ? "," : "").append(toJs(o));
			return sb.append(']').toString();
		}
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(toJs(String.valueOf(e.getKey()))).append(':').append(toJs(e.getValue()));
			return sb.append('}').toString();
		}
		return '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + '"';
	}
}
