package com.tallarix.gear.rice.help;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.help.IContext2;
import org.eclipse.help.IToc;
import org.eclipse.help.ITopic;
import org.eclipse.help.IUAElement;

/**
 * Table of contents with one top-level ContextTopic for each given context.
 */
public class ContextToc implements IToc {
  private Map<String, ITopic> topicMap;

  private String label;

  private ITopic[] topicArray;

  /**
   * Constructor
   * 
   * @param label    The toc label
   * @param theFiles The contexts
   */
  public ContextToc(String label, IContext2[] theFiles, String locale, boolean sort) {
    topicMap = new HashMap<String, ITopic>();
    this.label = label;
    init(theFiles, locale, sort);
  }

  private void init(IContext2[] theFiles, String locale, boolean sort) {

    LinkedList<ITopic> topics = new LinkedList<ITopic>();
    ITopic topic;
    if (theFiles != null) {

      // Sort the ITopics
      if (sort)
        Arrays.sort(theFiles, new Comparator<IContext2>() {

          @Override
          public int compare(IContext2 o1, IContext2 o2) {
            // Null contexts and contexts without a title sort last.
            String t1 = o1 == null ? null : o1.getTitle(), t2 = o2 == null ? null : o2.getTitle();
            if (t1 == null || t2 == null)
              return (t1 == null ? 1 : 0) - (t2 == null ? 1 : 0);
            return t1.compareTo(t2);
          }

        });

      for (IContext2 file : theFiles) {
        // Null contexts are skipped, so there can be fewer topics than inputs.
        if (file == null)
          continue;
        topic = new ContextTopic(file);
        topics.add(topic);
        topicMap.put(topic.getHref(), topic);
        for (ITopic subtopic : topic.getSubtopics())
          topicMap.put(subtopic.getHref(), subtopic);
      }
    }
    // For a null input this gives an empty array, never null.
    topicArray = topics.toArray(new ITopic[topics.size()]);
  }

  /**
   * Gets the topic for the given href.
   *
   * @param href the href value
   * @return the topic for the given href.
   */
  public ITopic getTopic(String href) {
    return topicMap.get(href);
  }

  /**
   * Returns the topics in the table of contents.
   *
   * @return the topics in the table of contents.
   */

  public ITopic[] getTopics() {
    return topicArray;
  }

  /**
   * Returns the children for this element.
   *
   * @return the children for this element.
   */

  public IUAElement[] getChildren() {
    return getTopics();
  }

  /**
   * Returns true if this element should be enabled. Used by org.eclipse.ui and its
   * views.
   *
   * @param context the context for evaluating the element.
   * @return true if this element should be enabled.
   */

  public boolean isEnabled(IEvaluationContext context) {
    // Always enabled, whatever the evaluation context.
    return true;
  }

  /**
   * Returns the href value if there is one. Used by org.eclipse.ui for binding UI
   * views together.
   *
   * @return the href value if there is one
   */

  public String getHref() {
    // A table of contents has no href of its own.
    return null;
  }

  /**
   * Returns the label of this element. Used by org.eclipse.ui and its views.
   *
   * @return the label of this element.
   */

  public String getLabel() {
    return label;
  }

}
