/*
 * Hosts a JavaFX scene inside an SWT composite through an FXCanvas that fills it, and forwards
 * scripting, loading and configuration calls to an FXWidgetHelper built from the element and
 * styled context. The constructor creates the canvas first and then asks the helper to create the
 * scene, which reaches the canvas through setScene unless the helper reports closed. close returns
 * at once if the helper is already closed. Otherwise it queues disposal of the child controls on
 * the SWT display thread and disposal of the engine's internal page on the JavaFX thread, then
 * closes the helper.
 */
package com.tallarix.gear.rice.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.IUrlAcceptor;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;
import com.tallarix.gear.util.FXWidgetHelper;
import com.tallarix.gear.util.IFXWidget;
import com.tallarix.gear.util.IJavaFXHost;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.embed.swt.FXCanvas;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.stage.Window;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class FXWidgetSWT extends Composite implements IUrlAcceptor, IMustBeClosed, IFXWidget, IJavaFXHost {

  private static final Logger logger = LoggerFactory.getLogger(FXWidgetSWT.class);

  private FXCanvas canvas;

  private final FXWidgetHelper widgetHelper;

  public FXWidgetSWT(Composite parent, Element element, IStyledElementContext<java.awt.Component> context) throws OGLMLException {
    super(parent, SWT.NONE);
    // FillLayout makes the single canvas child take up the composite's whole area.
    setLayout(new FillLayout());

    // Once the scene is attached to a window, the preferred size is the scene's width and height
    // truncated to int, ignoring the hints; for example, 320.7 by 200.2 gives 320 by 200.
    // Otherwise the canvas's normal size computation with the hints is used.
    canvas = new FXCanvas(this, SWT.NONE) {
      @Override
      public Point computeSize(int wHint, int hHint, boolean changed) {
        Scene scene = getScene();
        if (scene != null) {
          Window window = scene.getWindow();
          if (window != null) {
            int width = (int) getScene().getWidth();
            int height = (int) getScene().getHeight();
            return new Point(width, height);
          }
        }
        return super.computeSize(wHint, hHint, changed);
      }
    };
    widgetHelper = new FXWidgetHelper(element, context);

    // Runs only after the canvas field is assigned, so a setScene call that reaches this object
    // finds a canvas to write to.
    widgetHelper.createScene(this);
  }

  public void setScene(Scene scene) {
    // Once the helper is closed, any scene that arrives is ignored rather than set on the canvas.
    if (widgetHelper.isClosed())
      return;

    canvas.setScene(scene);
  }

  public WebEngine getEngine() {
    return widgetHelper.getEngine();
  }

  @Override
  public void close() {
    if (widgetHelper.isClosed())
      return;

    // Both disposals are only queued here, so they may still be pending when widgetHelper.close()
    // returns.
    disposeChildren();
    disposeWebPage();

    widgetHelper.close();
  }

  private void disposeChildren() {
    if (isDisposed())
      return;

    // Prefers the calling thread's display and falls back to the composite's own display when this
    // thread has none.
    Display display = Display.getCurrent();
    if (display == null)
      display = this.getDisplay();

    if (display == null || display.isDisposed())
      return;

    final Display finalDisplay = display;
    // Both disposed flags are checked again inside the runnable, because the display or this
    // composite may be disposed before the queued work runs.
    finalDisplay.asyncExec(() -> {
      if (finalDisplay.isDisposed() || isDisposed())
        return;

      Control[] controls = this.getChildren();
      if (controls == null)
        return;

      for (Control control : controls) {
        if (control.isDisposed())
          continue;

        control.dispose();
      }
    });
  }

  private void disposeWebPage() {
    // The engine's internal web page is only reachable through reflection
    Platform.runLater(() -> {

      // This runs later on the JavaFX thread; if the helper has no engine or the field lookup
      // failed, nothing is done.
      WebEngine webEngine = getEngine();
      Field fldPage = getWebPageFieldByReflection();

      if (fldPage == null || webEngine == null)
        return;

      try {
        Object objPage = fldPage.get(webEngine);

        if (objPage != null) {

          // getDeclaredMethod searches only the page object's own runtime class, so a dispose
          // declared only on a superclass raises NoSuchMethodException, which is logged below.
          Method methodDispose = objPage.getClass().getDeclaredMethod("dispose");
          if (methodDispose != null)
            methodDispose.invoke(objPage);
        }
      } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
        logger.error("Could not dispose JavaFX web page.", e);
      }
    });
  }

  private Field getWebPageFieldByReflection() {
    try {
      // Reads the private field named page from WebEngine. A failed lookup is logged and yields
      // null, which makes disposeWebPage do nothing.
      Field fldPage = WebEngine.class.getDeclaredField("page");
      if (fldPage == null)
        return null;

      fldPage.setAccessible(true);
      return fldPage;
    } catch (SecurityException | NoSuchFieldException e) {
      logger.error("Could not obtain JavaFX web page.", e);
    }

    return null;

  }

  /**
   * This and the methods below pass their arguments unchanged to the helper and return its result.
   */
  public void setUrl(String url) {
    widgetHelper.setUrl(url);
  }

  public void addOnLoad(Function function) {
    widgetHelper.addOnLoad(function);
  }

  public void addOnLoad(Scriptable tObj, Function function) {
    widgetHelper.addOnLoad(tObj, function);
  }

  public Object call(String methodName, Object args) {
    return widgetHelper.call(methodName, args);
  }

  public void callNoWait(String methodName, Object args) {
    widgetHelper.callNoWait(methodName, args);
  }

  public void runAndWait(Runnable runnable) throws InterruptedException, ExecutionException {
    widgetHelper.runAndWait(runnable);
  }

  public Object callWithCallback(String methodName, Object args, Function callback) {
    return widgetHelper.callWithCallback(methodName, args, callback);
  }

  public Object callWithCallback(String methodName, Object args, Function callback, boolean wait) {
    return widgetHelper.callWithCallback(methodName, args, callback, wait);
  }

  public boolean isLoaded() {
    return widgetHelper.isLoaded();
  }

  public void setContent(String html) {
    widgetHelper.setContent(html);
  }

  @Override
  public Element getConfigOglml() {
    return widgetHelper.getConfigOglml();
  }

  @Override
  public Param<?>[] getConfigParams() {
    return widgetHelper.getConfigParams();
  }

  @Override
  public ISimpleContext getContext() {
    return widgetHelper.getContext();
  }

  @Override
  public WidgetParamHelper getParamHelper() {
    return widgetHelper.getParamHelper();
  }
}
