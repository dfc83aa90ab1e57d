/* Stand-in for the maker's OGLML page library: a page's local general-purpose-interface service (the stand-in page has none). */
package com.tallarix.common.oglml.smartgpi;

public class GPIService {
}
