/* Stand-in for the maker's dashboard suite: checks an element and answers a ValidationStatus. */
package com.tallarix.rice.dashboardsuite.util.validator;

public interface IValidator<T> {
	ValidationStatus isValid(T element);
}
