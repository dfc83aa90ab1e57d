/* Stand-in for the maker's dashboard suite: an object carrying a validation status. */
package com.tallarix.rice.dashboardsuite.util.validator;

public interface IValidationStatusProvider {
	ValidationStatus getStatus();
}
