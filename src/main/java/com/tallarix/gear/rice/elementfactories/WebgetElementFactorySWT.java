/*
 * Builds the "webget" element: a Swing-side dispose panel that stands in for an SWT-hosted JavaFX
 * widget, which is created later and attached to it. The factory supplies FxDisposePanel as its
 * dispose panel, and createSWTComponents builds an FXWidgetSWT on the SWT parent, hands it to that
 * panel and registers it with the context for clean-up. Until a widget is attached, the panel
 * queues onload handlers and replays them on attachment, while its other calls return null or
 * false or do nothing. Setting the disable-javafx system property to "true" replaces the element
 * with a label.
 */
package com.tallarix.gear.rice.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;
import com.tallarix.gear.util.IFXWidget;
import com.tallarix.rice.graphnav.extendedtags.SWTDisposePanel;
import com.tallarix.rice.graphnav.extendedtags.SWTStyleElementFactory;

import java.awt.Component;
import java.awt.Image;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import javax.swing.JLabel;

import org.eclipse.swt.widgets.Composite;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

public class WebgetElementFactorySWT extends SWTStyleElementFactory {

  public static final String TAG_NAME = "webget";

  /**
   * Panel that forwards every IFXWidget call to the attached FXWidgetSWT, and buffers onload
   * handlers that arrive before the widget exists.
   */
  public static class FxDisposePanel extends SWTDisposePanel implements IFXWidget {

    private static final long serialVersionUID = 3449723660723734117L;

    private static final String FUNCTION_STRING = "function";
    private static final String SCRIPTABLE_STRING = "scriptable";

    /**
     * Stays null until setWidget runs; each forwarding method checks it first.
     */
    private FXWidgetSWT widget = null;

    /**
     * Each entry maps "function" to the handler and, for the two-argument form with a non-null
     * scope, also maps "scriptable" to that scope. The field is null whenever nothing is pending.
     */
    private Collection<Map<String, Object>> waitingLoads;

    public FxDisposePanel(IStyledElementContext<java.awt.Component> context, Image backgroundImage) {
      super(context, backgroundImage);
    }

    public FXWidgetSWT getWidget() {
      return widget;
    }

    public void setWidget(FXWidgetSWT widget) {
      // The widget is stored before the queue is detached under the lock. A later addOnLoad that
      // takes the lock therefore sees the widget and forwards directly instead of adding to a list
      // that will never be replayed.
      this.widget = widget;
      final Collection<Map<String, Object>> waitLoads;
      synchronized (this) {
        // The queue is detached before the replay, and handlers are replayed in the order they
        // were queued. A handler that comes to the queue after this finds the widget there.
        waitLoads = waitingLoads;
        waitingLoads = null;
      }
      // Replay goes back through addOnLoad, which now finds the widget and forwards. An entry
      // without a scriptable uses the one-argument form, so a handler queued as addOnLoad(null, f)
      // is replayed as addOnLoad(f).
      if (waitLoads != null) {
        for (Map<String, Object> onload : waitLoads) {
          Object scriptable = onload.get(SCRIPTABLE_STRING);
          Object function = onload.get(FUNCTION_STRING);
          if (scriptable == null) {
            addOnLoad((Function) function);
          } else {
            addOnLoad((Scriptable) scriptable, (Function) function);
          }
        }
      }
    }

    public void addOnLoad(Function function) {
      // Unlocked fast path. Once a widget exists, even a null function is forwarded; before that,
      // a null function is dropped.
      if (widget != null)
        widget.addOnLoad(function);
      else if (function != null) {
        synchronized (this) {
          // Checks again under the lock, because setWidget may have run between the unlocked check
          // and here.
          if (widget != null) {
            widget.addOnLoad(function);
            return;
          }
          if (waitingLoads == null)
            waitingLoads = new LinkedList<Map<String, Object>>();
          Map<String, Object> m = new HashMap<String, Object>();
          m.put(FUNCTION_STRING, function);
          waitingLoads.add(m);
        }
      }
    }

    public void addOnLoad(Scriptable tObj, Function function) {
      if (widget != null)
        widget.addOnLoad(tObj, function);
      else if (function != null) {
        synchronized (this) {
          if (widget != null) {
            widget.addOnLoad(tObj, function);
            return;
          }
          if (waitingLoads == null)
            waitingLoads = new LinkedList<Map<String, Object>>();
          Map<String, Object> m = new HashMap<String, Object>();
          // A null scope is left out of the map, so the replay in setWidget picks the one-argument
          // overload.
          if (tObj != null)
            m.put(SCRIPTABLE_STRING, tObj);
          m.put(FUNCTION_STRING, function);
          waitingLoads.add(m);
        }
      }
    }

    public Object call(String methodName, Object args) {
      // Before a widget is attached, call and the callWithCallback variants return null, and the
      // void calls below do nothing.
      Object retval = null;
      if (widget != null)
        retval = widget.call(methodName, args);
      return retval;
    }

    public void callNoWait(String methodName, Object args) {
      if (widget != null)
        widget.callNoWait(methodName, args);
    }

    public void runAndWait(Runnable runnable) throws InterruptedException, ExecutionException {
      if (widget != null)
        widget.runAndWait(runnable);
    }

    public Object callWithCallback(String methodName, Object args, Function callback) {
      Object retval = null;
      if (widget != null)
        retval = widget.callWithCallback(methodName, args, callback);
      return retval;
    }

    public Object callWithCallback(String methodName, Object args, Function callback, boolean wait) {
      Object retval = null;
      if (widget != null)
        retval = widget.callWithCallback(methodName, args, callback, wait);
      return retval;
    }

    public boolean isLoaded() {
      // Reports not loaded until a widget is attached.
      boolean retval = false;
      if (widget != null)
        retval = widget.isLoaded();
      return retval;
    }

    public void setContent(String html) {
      if (widget != null)
        widget.setContent(html);
    }

    public void setUrl(String url) {
      if (widget != null)
        widget.setUrl(url);
    }

    @Override
    public Element getConfigOglml() {
      // The configuration getters, including getParamHelper and getEngine, return null until a
      // widget is attached.
      if (widget != null) {
        return widget.getConfigOglml();
      }
      return null;
    }

    @Override
    public Param<?>[] getConfigParams() {
      if (widget != null) {
        return widget.getConfigParams();
      }
      return null;
    }

      @Override
      public WidgetParamHelper getParamHelper() {
          if (widget != null) {
              return widget.getParamHelper();
          }
          return null;
      }

    public WebEngine getEngine() {
      if (widget != null)
        return widget.getEngine();
      return null;
    }

  }

  public WebgetElementFactorySWT() {
    // With implicit exit off, the JavaFX runtime keeps running after its last window closes, so
    // later webget widgets can still use it.
    Platform.setImplicitExit(false);
  }

  public java.awt.Component[] getStyledElement(Element element, IStyledElementContext<java.awt.Component> context) throws OGLMLException {
    // The property is read on every call, and only the exact string "true" switches JavaFX off for
    // that element.
    if ("true".equals(System.getProperty("disable-javafx"))) {
      return new java.awt.Component[] { new JLabel("disabled") };
    } else {
      return super.getStyledElement(element, context);
    }
  }

  @Override
  protected SWTDisposePanel createDisposePanel(IStyledElementContext<java.awt.Component> context) {
    // The panel is built as an FxDisposePanel so that createSWTComponents can attach the widget to
    // it.
    return new FxDisposePanel(context, getBackgroundImage());
  }

  public void createSWTComponents(SWTDisposePanel swingParent, Composite parent, Element element, IStyledElementContext<java.awt.Component> context) throws OGLMLException {
    FXWidgetSWT widget = new FXWidgetSWT(parent, element, context);
    // With any other panel type, the widget is still created and registered for clean-up, but
    // nothing forwards calls to it.
    if (swingParent instanceof FxDisposePanel)
      ((FxDisposePanel) swingParent).setWidget(widget);
    // Registers the widget with the context's clean-up list; FXWidgetSWT.close then disposes its
    // children, the web page and the helper.
    context.addElementToCleanUp(widget);
  }

}
