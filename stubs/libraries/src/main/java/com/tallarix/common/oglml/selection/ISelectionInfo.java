/* Stand-in for the maker's OGLML page library: a page's saved selection. */
package com.tallarix.common.oglml.selection;

public interface ISelectionInfo {
}
