package com.tallarix.gear.rice.help;

import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.help.IContext;
import org.eclipse.help.IContext2;
import org.eclipse.help.IHelpResource;
import org.eclipse.help.ITopic;
import org.eclipse.help.IUAElement;

/**
 * Help topic built either from a context or from a single help resource. Topics built from a
 * resource are always leaves.
 */
public class ContextTopic implements ITopic {

  private IContext context;
  private ITopic[] topics;
  private IHelpResource resource;

  public ContextTopic(IContext context) {
    this.context = context;
    IHelpResource[] res = context.getRelatedTopics();
    if (res != null) {
      // A context with exactly one related resource becomes a leaf that links to it. With zero or
      // several resources the topic has no href, and each resource becomes a child leaf, so three
      // resources give three subtopics.
      if (res.length == 1) {
        resource = res[0];
        topics = new ITopic[0];
      } else {
        topics = new ITopic[res.length];
        for (int i = 0; i < res.length; i++) {
          topics[i] = new ContextTopic(res[i]);
        }
      }
    } else {
      // A context with no related topics becomes a leaf without an href.
      topics = new ITopic[0];
    }
  }

  public ContextTopic(IHelpResource resource) {
    this.resource = resource;
    topics = new ITopic[0];
  }

  /**
   * Returns the topics in the table of contents.
   *
   * @return the topics in the table of contents.
   */
  @Override
  public ITopic[] getSubtopics() {
    return topics;
  }

  /**
   * Returns the children for this element.
   *
   * @return the children for this element.
   */
  @Override
  public IUAElement[] getChildren() {
    return getSubtopics();
  }

  /**
   * Returns true if this element should be enabled. Used by org.eclipse.ui and its
   * views.
   *
   * @param context the context for evaluating the element.
   * @return true if this element should be enabled.
   */
  @Override
  public boolean isEnabled(IEvaluationContext context) {
    return true;
  }

  /**
   * Returns the href value if there is one. Used by org.eclipse.ui for binding UI
   * views together.
   *
   * @return the href value if there is one
   */
  @Override
  public String getHref() {
    if (resource != null) {
      return resource.getHref();
    }
    return null;
  }

  /**
   * Returns the label of this element. Used by org.eclipse.ui and its views.
   *
   * @return the label of this element.
   */
  @Override
  public String getLabel() {
    // Prefers the context title and falls back to the resource label. A context with several
    // resources has no resource of its own, so it gets only the title or null.
    if (context != null && context instanceof IContext2) {
      if (((IContext2) context).getTitle() != null)
        return ((IContext2) context).getTitle();
      else if (resource != null)
        return resource.getLabel();
    } else {
      if (resource != null)
        return resource.getLabel();
    }
    return null;

  }

}
