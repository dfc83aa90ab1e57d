/*
 * Holds a fixed table-of-contents contribution for the help system: the constructor stores its
 * arguments and the getters return them, while the contributor id is fixed to the plugin name and
 * no extra documents are ever listed.
 */
package com.tallarix.gear.rice.help.internal;

import org.eclipse.help.IToc;
import org.eclipse.help.ITocContribution;
import org.eclipse.help.internal.toc.Toc;

/**
 * Simple add-only toc to the help repository.
 * 
 */
public class OGTocContribution implements ITocContribution
{
	private IToc myToc;
	private String locale;
	private String linkTo;
	private String category;
	private String subID;
	private boolean primary;

	/*
	 * Specific openGear implementation
	 */
	public OGTocContribution(IToc myToc, String locale, String category, String linkTo, 
			String subID, boolean primary)
	{
		this.category = category;
		this.linkTo = linkTo;
		this.locale = locale;
		this.subID = subID;
		this.primary = primary;
		// A toc not already of type Toc is wrapped in one so its link target can be set; a null
		// toc forces the contribution to be non-primary.
		if (myToc != null) {
			if (!(myToc instanceof Toc))
				myToc = new Toc(myToc);
			((Toc) myToc).setLinkTo(linkTo);
			this.myToc = myToc;
		}
		else
			this.primary = false;
	}


	public String getCategoryId() {
		return category;
	}

	public String getContributorId() {
		return "com.tallarix.gear.rice";
	}

	public String[] getExtraDocuments() {
		return new String[0];
	}

	public String getId() {
		// For example, subID "manuals" gives "com.tallarix.gear.rice.manuals".
		return "com.tallarix.gear.rice." + subID;
	}

	/**
	 * With no toc, no link target is reported even if one was passed in.
	 */
	public String getLinkTo() {
		if (myToc == null)
			return null;
		return linkTo;
	}

	public String getLocale() {
		return locale;
	}

	public IToc getToc() {
		return myToc;
	}

	public boolean isPrimary() {
		return primary;
	}
}
