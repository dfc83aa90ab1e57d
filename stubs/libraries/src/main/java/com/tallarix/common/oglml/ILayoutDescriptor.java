/* Stand-in for the maker's OGLML page library: the layout of a device page. */
package com.tallarix.common.oglml;

public interface ILayoutDescriptor {
}
